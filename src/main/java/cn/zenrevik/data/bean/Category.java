/*
 * Holds a category's id, display name and image id, all set by the constructor.
 */
package cn.zenrevik.data.bean;

public class Category
{
	public int CID;
	public String Name;
	public int ImageID;
	public Category(int ID,String name,int imageID)
	{
		this.CID=ID;
		this.Name=name;
		this.ImageID=imageID;
	}
}
