/*
 * Holds a message count string and parses it to an int on request.
 */
package com.velsabex.c1952d.chery.entry;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velsabex.c1952d.chery.utils.Logger;

public class MsgCountEntry extends BaseEntry {
	@Expose
	@SerializedName("count")
	public String count;

	/**
	 * A null count gives -1, and non-numeric text gives 0 after logging. For example, "7" gives 7
	 * and "x" gives 0.
	 */
	public int  getCount(){
		if(count==null) return -1;
		try{
			return Integer.parseInt(count);
		}catch(Exception e){
			Logger.e( e.getMessage());
		}
		return 0;
	}
}
