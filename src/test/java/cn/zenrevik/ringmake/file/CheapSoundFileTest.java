/*
 * Builds an mp3 file by hand from an ID3 tag, three junk bytes, an Info frame and 100 audio
 * frames. It then checks that CheapSoundFile counts only the audio frames and reports their
 * format, that writeFile copies a frame range back out byte for byte, and that a file with no
 * frames is refused with an IOException.
 */
package cn.zenrevik.ringmake.file;

import static org.junit.Assert.*;

import cn.zenrevik.stubs.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CheapSoundFile: mp3 frames read past tags, junk and the Info frame, and cut on frame bounds. */
public class CheapSoundFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsFramesAndCutsARange() throws IOException {
		byte[] audio = StubServer.mp3(2400); // 100 frames of 96 bytes, 1152 samples at 48 kHz
		byte[] info = Arrays.copyOf(audio, 96);
		// Writes the tag at offset 21, after the 4-byte frame header and 17 bytes of side info, so
		// this copied frame reads as an Info frame rather than audio.
		System.arraycopy("Info".getBytes(), 0, info, 4 + 17, 4);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The last four header bytes are a syncsafe size, here 20, so the 20 zero bytes that
		// follow are skipped as the tag body.
		bytes.write(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, 20 });
		bytes.write(new byte[20]);
		bytes.write(new byte[] { 7, (byte) 0xFF, 0 });
		bytes.write(info);
		bytes.write(audio);
		File song = folder.newFile("song.mp3");
		Files.write(song.toPath(), bytes.toByteArray());

		CheapSoundFile file = CheapSoundFile.create(song.getPath());
		assertEquals(100, file.getNumFrames());
		assertEquals(1152, file.getSamplesPerFrame());
		assertEquals(48000, file.getSampleRate());
		assertTrue(Arrays.asList(CheapSoundFile.getSupportedExtensions()).contains("mp3"));

		File cut = folder.newFile("cut.mp3");
		file.writeFile(cut, 10, 50);
		// Frames 10 to 59 are 50 frames: bytes 960 to 5760 of the bare audio, with no tag, junk or
		// Info frame copied along.
		assertArrayEquals(Arrays.copyOfRange(audio, 10 * 96, 60 * 96), Files.readAllBytes(cut.toPath()));
		assertEquals(50, CheapSoundFile.create(cut.getPath()).getNumFrames());

		File text = folder.newFile("notes.mp3");
		Files.write(text.toPath(), "no audio here".getBytes());
		try {
			CheapSoundFile.create(text.getPath());
			fail("a file without frames was read");
		} catch (IOException expected) {
		}
	}
}
