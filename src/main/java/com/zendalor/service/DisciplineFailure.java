package com.zendalor.service;

/** Why a discipline action could not be done. */
public enum DisciplineFailure {

	/** There is no active suspension against this lawyer to appeal or vote on. */
	NOT_SUSPENDED,

	/** An appeal has already been lodged against this suspension. */
	ALREADY_APPEALED,

	/** No other active lawyer could vote on the appeal. */
	NO_ELECTORATE,

	/** There is no appeal to vote on. */
	NO_APPEAL,

	/** The vote window has closed, or the appeal had already been decided. */
	APPEAL_CLOSED,

	/** The voter is not a practising lawyer. */
	NOT_ENTITLED_TO_VOTE,

	/** The voter is the appellant. */
	CANNOT_VOTE_FOR_SELF,

	/** This lawyer has already voted in this appeal. */
	ALREADY_VOTED,

	/** The database said no. */
	STORAGE_ERROR,
}
