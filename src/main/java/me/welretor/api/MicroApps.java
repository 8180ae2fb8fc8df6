/*
 * Micro-app kinds; each constant's name() returns exactly the spelling shown, including
 * universalFeed.
 */
package me.welretor.api;

public enum MicroApps {
	topic, agenda, favorites, profile, leaderboard, topicinfo, web, users, universalFeed, item, update, friends, badges, agendagroup, subjects, survey, settings, map, photofeed, about, activityfeed, error, leads, qrcodescanner
}
