/*
 * Sorts values by the pinyin that Tools.cn2Spell gives for their text form, comparing the
 * spellings as plain case-sensitive Strings.
 */
package com.belvero.datas;

import com.elsaDex.utils.Tools;

import java.util.Comparator;

/**
 * Orders names by their pinyin spelling. Objects are compared through toString(), which for
 * AudioSourceData.Song is its pinyin.
 */
public class PinyinComparator implements Comparator<Object> {

	public static String cn2Spell(String chinese) {
		return Tools.cn2Spell(chinese);
	}

	@Override
	public int compare(Object o1, Object o2) {
		// A null element compares as the text "null".
		return cn2Spell(String.valueOf(o1)).compareTo(cn2Spell(String.valueOf(o2)));
	}
}
