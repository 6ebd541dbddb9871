/*
 * Names of the cache categories, used as string keys for artist pictures, song thumbnails, lyrics,
 * song library and config.
 */
package cn.zenrevik.util.cache;

/**
 *缓存类别的名称
 * 
 */
public interface CacheCategoryNames {
	
	final String CATEGORY_ARTISTPIC = "ARTISTPIC_CACHE"; //歌手图片
	final String CATEGORY_SMALLPIC = "SMALLPIC_CACHE"; //歌曲小图片
	final String CATEGORY_LYRICS = "LYRICS_CACHE"; //歌词
	final String CATEGORY_QUKU = "QUKU_CACHE"; //曲库
	
	
	final String CATEGORY_CONFIG = "CONFIG_CACHE"; //配置
	

}
