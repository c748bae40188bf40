package com.zaldario.app.bean;

/**
 * One key of the emoji keyboard: the drawable id and the text code it stands for ("" for the
 * delete key and for blank fillers).
 */
public class ChatEmoji {
	private int id;
	private String character;

	public ChatEmoji(int id, String character) {
		this.id = id;
		this.character = character;
	}

	public int getId() { return id; }
	public String getCharacter() { return character; }
}
