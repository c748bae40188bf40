/*
 * Picks a display image URL for an activity type. Each listed type maps to a fixed array of URLs,
 * and each call picks one of them at random, so repeated calls for one type can return different
 * images.
 */
package com.zaldario.app.util;

import com.zaldario.protocol.CsProtocol;

/**
 * 获取该玩乐类型的图片url
 *
 */
public class PlayImageUtil {
	private String[] sports = { "http://resource.cdn.example/play_sport2.jpg", "http://resource.cdn.example/play_sport1.jpg"};
	private String[] food = { "http://resource.cdn.example/play_food3.jpg", "http://resource.cdn.example/play_food2.jpg", "http://resource.cdn.example/play_food1.jpg"};
	private String[] talk = { "http://resource.cdn.example/play_talk2.jpg",  "http://resource.cdn.example/play_talk1.jpg"};
	private String[] study = {"http://resource.cdn.example/play_study2.jpg","http://resource.cdn.example/play_study1.jpg"};
	private String[] sing = { "http://resource.cdn.example/play_sing2.jpg", "http://resource.cdn.example/play_sing1.jpg"};
	private String[] salon = { "http://resource.cdn.example/play_salon3.jpg","http://resource.cdn.example/play_salon2.jpg", "http://resource.cdn.example/play_salon1.jpg"};
	private String[] other = {"http://resource.cdn.example/play_other2.jpg", "http://resource.cdn.example/play_other1.jpg"};
	private String[] movie = { "http://resource.cdn.example/play_movie3.jpg", "http://resource.cdn.example/play_movie2.jpg", "http://resource.cdn.example/play_movie1.jpg"};
	private String[] coffee = {"http://resource.cdn.example/play_coffee1.jpg", "http://resource.cdn.example/play_coffee2.jpg"};

	
	private String getRandomImg(String[] strs) {
		// Math.random() is in [0,1), so the truncated product is always in 0..length-1; for
		// example, with length 3 and 0.7, the product is 2.1 and the index is 2.
		int index = (int) (Math.random() * strs.length);
		return strs[index];
	}
	
	public String getPlayImage(CsProtocol.PlayType playType) {
		String imgUrl;
		// Switching on a null enum throws NullPointerException, so callers must pass a value.
		switch (playType) {
		case PLAY_TYPE_SPORT:
			imgUrl = getRandomImg(sports);
			break;
		case PLAY_TYPE_FOOD:
			imgUrl = getRandomImg(food);
			break;
		case PLAY_TYPE_MOVIE:
			imgUrl = getRandomImg(movie);
			break;
		case PLAY_TYPE_STUDY:
			imgUrl = getRandomImg(study);
			break;
		case PLAY_TYPE_SING:
			imgUrl = getRandomImg(sing);
			break;
		case PLAY_TYPE_COFFEE:
			imgUrl = getRandomImg(coffee);
			break;
		case PLAY_TYPE_SALON:
			imgUrl = getRandomImg(salon);
			break;
		case PLAY_TYPE_TALK:
			imgUrl = getRandomImg(talk);
			break;
		case PLAY_TYPE_OTHER:
			imgUrl = getRandomImg(other);
			break;
		default:
			// Types not listed above always get the first "other" URL, with no random pick.
			imgUrl = other[0];
		}
		return imgUrl;
	}

}
