package com.lanvadex.breeze_ext.arkadin.bamboo.constant;

/** Role of a called-out participant; the name is sent as the callout's ParticipantType. */
public enum ArkadinParticipantType {
	Moderator, Participant
}
