package com.brareno.core.model;

/**
 * The member signed in to the PP server.
 */
public class Member {
	private final String nickname;

	public Member(String nickname) {
		this.nickname = nickname;
	}

	public String getNickname() {
		return nickname;
	}
}
