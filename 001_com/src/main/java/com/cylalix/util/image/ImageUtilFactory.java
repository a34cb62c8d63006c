package com.cylalix.util.image;

public class ImageUtilFactory {
	
	public static ImageParser imageParser;
	/**
	 * Returns the shared ImageParser, creating it on first use.
	 * @return the shared ImageParser
	 */
	public static ImageParser getImageParser(){
		// imageParser is public, so a parser assigned beforehand is returned instead of
		// DefaultImageParser.
		if(null == imageParser){
			imageParser = new  DefaultImageParser();
		}
		return imageParser;
	}	
}
