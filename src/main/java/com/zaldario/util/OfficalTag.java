/*
 * A fixed set of 14 tags, each holding an English and a Simplified Chinese display name. After all
 * constants exist, the static block fills two maps that let valueOf find a tag from its name in
 * either language.
 */
package com.zaldario.util;

import java.util.HashMap;
import java.util.Map;

public enum OfficalTag {
	
	MALE_1("Pretty Boy", "美骚年", ""),
	MALE_2("Sports Master", "运动健将", ""),
	MALE_3("Wonder Man", "事业男", ""),
	MALE_4("Warm Man", "暖男", ""),
	MALE_5("Hot Guy", "型男", ""),
	MALE_6("Metrosexual", "潮男", ""),
	MALE_7("Yes Man", "好好先生", ""),
	FEMALE_1("Adorable Girl", "萌妹纸", ""),
	FEMALE_2("Cow Girl", "女汉子", ""),
	FEMALE_3("Fresh Girl", "小清新", ""),
	FEMALE_4("Goddess", "女神", ""),
	FEMALE_5("Queen", "女王", ""),
	FEMALE_6("Mature Lady", "御姐", ""),
	FEMALE_7("Hot Mom", "辣妈", "");
	
	/** zh_cn -> tag */
	private static final Map<String, OfficalTag> zhcnMap = new HashMap<String, OfficalTag>();
	/** en -> tag */
	private static final Map<String, OfficalTag> enMap = new HashMap<String, OfficalTag>();
	static {
		// Enum constants are built before this static block runs, so values() and getName already
		// work here. A repeated name would keep only the last tag.
		for(OfficalTag tag : values()) {
			zhcnMap.put(tag.getName("zh_cn"), tag);
			enMap.put(tag.getName("en"), tag);
		}
	}

	/**
	 * Per-constant names, keyed by exactly "zh_cn" or "en".
	 */
	private Map<String, String> tagNames = new HashMap<String, String>();
	private OfficalTag(String enName, String zhcnName, String otherName) {
		tagNames.put("zh_cn", zhcnName);
		tagNames.put("en", enName);
	}
	
	/** get official tag name by specify language
	 * @param lang en | zh_cn
	 */
	public String getName(String lang) {
		// An unknown language code or an empty name falls back to English, so
		// FEMALE_5.getName("fr") returns "Queen".
		String name = tagNames.get(lang);
		if(name == null || name.isEmpty()) {
			name = tagNames.get("en");
		}
		return name;
	}
	
	/**
	 * lang must be non-null because equals is called on it. Any language other than "zh_cn" or
	 * "en", or a name with no match, yields null.
	 */
	public static OfficalTag valueOf(String lang , String name) {
		if(lang.equals("zh_cn")) {
			return zhcnMap.get(name);
		} else if(lang.equals("en")) {
			return enMap.get(name);
		}
		return null;
	}

}
