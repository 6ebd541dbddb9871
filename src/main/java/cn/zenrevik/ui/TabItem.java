package cn.zenrevik.ui;

import cn.zenrevik.data.bean.RequestItem;

import java.io.Serializable;

/**
 * Pairs a tab's display name with the request it loads, so the pair can be serialized.
 */
public class TabItem implements Serializable {

	private static final long serialVersionUID = 1L;
	public String Name;

	public RequestItem Parameter;

	public TabItem(String name, RequestItem param) {
		Name = name;
		Parameter = param;
	}

}
