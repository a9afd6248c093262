/*
 * Collects the name, format, size, attribute and time of one remote file as xmlFeedParser reports
 * XML tags, keeping each in a public holder field. checkTag accepts only those five tags and start
 * copies the tag's text into the matching field. clear resets all five so the same object can
 * collect another entry.
 */
package com.renrador.tool;

import velbetor.lib.xmlFeedParser;

public class RemoteFileInfoXMLParser extends xmlFeedParser {
	
	public static final String NAME            = "name";
	public static final String FORMAT         	= "format";
	public static final String SIZE         	= "size";
	public static final String ATTR            = "attr";
	public static final String TIME            = "time";
	
	public dataString name;
	public dataString format;
	public dataInteger size;
	public dataString attr;
	public dataString time;
	
	public RemoteFileInfoXMLParser () {
		name = new dataString("");
		format = new dataString("");
		size = new dataInteger(0);
		attr = new dataString("");
		time = new dataString("");
	}
	
	@Override 
	public void init() {
	}
	
	@Override 
    public int checkTag(String tag) {
		// Returns 0 for the five known tags and -1 for any other, so "size" gives 0.
		if ( tag.equals(NAME) || tag.equals(FORMAT) || tag.equals(SIZE) || tag.equals(ATTR) || tag.equals(TIME) )
			return 0;
		else 
			return -1;
    }
	
	@Override 
	public void start(int tag_type, String tag, String data) {
		if ( tag.equals(NAME) ){
			name.setData(data);
		}else if ( tag.equals(FORMAT) ){
			format.setData(data);
		}else if ( tag.equals(SIZE) ){
			size.setData(data);
		}else if ( tag.equals(ATTR) ){
			attr.setData(data);			
		}else if ( tag.equals(TIME) ){
			time.setData(data);
		}
	}

	@Override 
	public void end(String tag) {
	}
	
	public void clear(){
		name.clearData();
		format.clearData();
		size.clearData();
		attr.clearData();
		time.clearData();
	}
	
	
	

}
