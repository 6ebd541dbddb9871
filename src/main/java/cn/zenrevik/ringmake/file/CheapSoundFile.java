/*
 * create scans the file once with readFile. An optional ID3v2 tag is skipped, then getFrameLength
 * tests each 4-byte window and slides one byte over anything that is not a header. Accepted frames
 * are kept as offset and length pairs, leaving out a leading Xing or Info frame. writeFile later
 * seeks to those offsets in the same file and copies the bytes out.
 */
package cn.zenrevik.ringmake.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * 读取mp3文件的帧（MPEG音频 Layer III），并把其中一段完整的帧写成新文件。
 * Only frame headers are parsed; the audio data is copied as it is, so a cut starts and ends on
 * a frame boundary.
 */
public class CheapSoundFile {

	private static final int[] BITRATES_V1 = { 0, 32, 40, 48, 56, 64, 80, 96,
			112, 128, 160, 192, 224, 256, 320 };
	private static final int[] BITRATES_V2 = { 0, 8, 16, 24, 32, 40, 48, 56,
			64, 80, 96, 112, 128, 144, 160 };
	private static final int[] SAMPLE_RATES_V1 = { 44100, 48000, 32000 };

	private int mNumFrames;
	/**
	 * Parallel arrays, filled up to mNumFrames; addFrame doubles them when full, e.g. 1024 to
	 * 2048.
	 */
	private int[] mFrameOffsets = new int[1024];
	private int[] mFrameLens = new int[1024];
	private int mSampleRate;
	private int mSamplesPerFrame;
	private File mFile;

	private CheapSoundFile() {
	}

	/**
	 * 能读取的文件扩展名
	 */
	public static String[] getSupportedExtensions() {
		return new String[] { "mp3" };
	}

	/**
	 * 读取文件中所有的帧。A file without any mp3 frame raises an IOException.
	 */
	public static CheapSoundFile create(String fileName) throws IOException {
		CheapSoundFile soundFile = new CheapSoundFile();
		soundFile.readFile(new File(fileName));
		if (soundFile.mNumFrames == 0) {
			throw new IOException("no mp3 frame: " + fileName);
		}
		return soundFile;
	}

	public int getNumFrames() {
		return mNumFrames;
	}

	public int getSamplesPerFrame() {
		return mSamplesPerFrame;
	}

	public int getSampleRate() {
		return mSampleRate;
	}

	/**
	 * 把从startFrame开始的numFrames个帧写到outputFile
	 */
	public void writeFile(File outputFile, int startFrame, int numFrames)
			throws IOException {
		RandomAccessFile in = new RandomAccessFile(mFile, "r");
		OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));
		try {
			// Large enough for any accepted frame: the biggest, MPEG-1 at 320 kbps and 32000 Hz,
			// is 144*320*1000/32000+1 = 1441 bytes.
			byte[] buffer = new byte[2048];
			// Frames startFrame to startFrame+numFrames-1 must all be below getNumFrames.
			for (int i = startFrame; i < startFrame + numFrames; i++) {
				in.seek(mFrameOffsets[i]);
				in.readFully(buffer, 0, mFrameLens[i]);
				out.write(buffer, 0, mFrameLens[i]);
			}
		} finally {
			out.close();
			in.close();
		}
	}

	private void readFile(File file) throws IOException {
		mFile = file;
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			byte[] header = new byte[10];
			byte[] body = new byte[2048];
			// offset always holds the file position of header[0].
			int offset = 0;
			if (!readFully(in, header, 0, 4)) {
				return;
			}
			// ID3v2标签: "ID3", version, flags, a 4-byte syncsafe size, then a footer if flagged
			if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
				if (!readFully(in, header, 4, 6)) {
					return;
				}
				// Each size byte carries 7 bits, so bytes 00 00 02 01 give 2<<7 | 1 = 257. The
				// size leaves out the 10-byte tag header, which is added back below.
				int tagSize = ((header[6] & 0x7f) << 21) | ((header[7] & 0x7f) << 14)
						| ((header[8] & 0x7f) << 7) | (header[9] & 0x7f);
				if ((header[5] & 0x10) != 0) {
					tagSize += 10;
				}
				// skipFully reports what it really skipped, so offset stays right even when the
				// file ends inside the tag.
				offset = 10 + skipFully(in, tagSize);
				if (!readFully(in, header, 0, 4)) {
					return;
				}
			}
			while (true) {
				// May also update mSampleRate and mSamplesPerFrame, which isInfoFrame reads for
				// this same frame.
				int frameLen = getFrameLength(header);
				if (frameLen == 0) {
					// Not a frame header (junk or a tag): move on by one byte
					header[0] = header[1];
					header[1] = header[2];
					header[2] = header[3];
					int b = in.read();
					if (b < 0) {
						return;
					}
					header[3] = (byte) b;
					offset++;
					continue;
				}
				System.arraycopy(header, 0, body, 0, 4);
				if (!readFully(in, body, 4, frameLen - 4)) {
					// 最后一帧不完整
					return;
				}
				// The Xing / Info frame at the start holds no audio, only the old file's totals
				if (mNumFrames > 0 || !isInfoFrame(body)) {
					addFrame(offset, frameLen);
				}
				offset += frameLen;
				if (!readFully(in, header, 0, 4)) {
					return;
				}
			}
		} finally {
			in.close();
		}
	}

	/**
	 * 帧头的帧长度，不是Layer III帧头（或与第一帧的版本、采样率不同）时为0
	 */
	private int getFrameLength(byte[] h) {
		// Needs 0xff and then the top three bits of the next byte set: the frame sync.
		if ((h[0] & 0xff) != 0xff || (h[1] & 0xe0) != 0xe0) {
			return 0;
		}
		int version = (h[1] >> 3) & 3; // 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5
		int layer = (h[1] >> 1) & 3; // 1: Layer III
		int bitrateIndex = (h[2] >> 4) & 0x0f;
		int rateIndex = (h[2] >> 2) & 3;
		// Index 15 is rejected along with 0, so bitrateIndex stays within the 15-entry tables.
		if (version == 1 || layer != 1 || bitrateIndex == 0 || bitrateIndex == 15
				|| rateIndex == 3) {
			return 0;
		}
		int sampleRate = SAMPLE_RATES_V1[rateIndex];
		int samplesPerFrame = 1152;
		int bitrate = BITRATES_V1[bitrateIndex];
		if (version != 3) {
			// MPEG-2 halves and MPEG-2.5 quarters the MPEG-1 rate, e.g. index 0 gives 22050 or
			// 11025.
			sampleRate = version == 2 ? sampleRate / 2 : sampleRate / 4;
			samplesPerFrame = 576;
			bitrate = BITRATES_V2[bitrateIndex];
		}
		if (mNumFrames > 0
				&& (sampleRate != mSampleRate || samplesPerFrame != mSamplesPerFrame)) {
			return 0;
		}
		mSampleRate = sampleRate;
		mSamplesPerFrame = samplesPerFrame;
		int padding = (h[2] >> 1) & 1;
		// 1152/8 = 144 (or 576/8 = 72) times the bitrate, over the rate: MPEG-1 at 128 kbps and
		// 44100 Hz gives 144*128*1000/44100 = 417 bytes, or 418 with padding.
		return samplesPerFrame / 8 * bitrate * 1000 / sampleRate + padding;
	}

	private boolean isInfoFrame(byte[] frame) {
		// Channel mode 3 is mono, which has the shorter side information.
		boolean mono = ((frame[3] >> 6) & 3) == 3;
		int sideInfo;
		if (mSamplesPerFrame == 1152) {
			sideInfo = mono ? 17 : 32;
		} else {
			sideInfo = mono ? 9 : 17;
		}
		// The tag sits right after the 4-byte header and the side information.
		String tag = new String(frame, 4 + sideInfo, 4);
		return tag.equals("Xing") || tag.equals("Info");
	}

	private void addFrame(int offset, int frameLen) {
		if (mNumFrames == mFrameOffsets.length) {
			int[] offsets = new int[mNumFrames * 2];
			int[] lens = new int[mNumFrames * 2];
			System.arraycopy(mFrameOffsets, 0, offsets, 0, mNumFrames);
			System.arraycopy(mFrameLens, 0, lens, 0, mNumFrames);
			mFrameOffsets = offsets;
			mFrameLens = lens;
		}
		mFrameOffsets[mNumFrames] = offset;
		mFrameLens[mNumFrames] = frameLen;
		mNumFrames++;
	}

	private static boolean readFully(InputStream in, byte[] buffer, int start,
			int len) throws IOException {
		int read = 0;
		while (read < len) {
			int n = in.read(buffer, start + read, len - read);
			if (n < 0) {
				return false;
			}
			read += n;
		}
		return true;
	}

	private static int skipFully(InputStream in, int len) throws IOException {
		int skipped = 0;
		while (skipped < len) {
			long n = in.skip(len - skipped);
			// A zero skip does not mean end of stream; reading one byte tells the two apart and
			// still moves on.
			if (n <= 0) {
				if (in.read() < 0) {
					break;
				}
				n = 1;
			}
			skipped += n;
		}
		return skipped;
	}
}
