/*
 * Carries a parsed list of Special items plus a total count, starting as an empty list and zero.
 */
package cn.zenrevik.data.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 专辑的返回结果
 * 
 */
public class JsonSpecialObj
{
	public List<Special> specialList = new ArrayList<Special>();
	public  int  mTotalCount= 0;
}
