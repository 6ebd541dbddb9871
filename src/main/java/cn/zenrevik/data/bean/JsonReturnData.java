/*
 * Carries one parsed page of ringtones plus a total count, starting as an empty list and zero.
 */
package cn.zenrevik.data.bean;

import java.util.ArrayList;
import java.util.List;

public class JsonReturnData
{
	public List<Ringtone> ringList = new ArrayList<Ringtone>();
	public  int totalCount = 0;
}
