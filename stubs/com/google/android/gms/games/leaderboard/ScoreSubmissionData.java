package com.google.android.gms.games.leaderboard;

/** Stand-in for Play Games' ScoreSubmissionData: GoogleSdk reads nothing of it, so it has no members. */
public class ScoreSubmissionData {
}
