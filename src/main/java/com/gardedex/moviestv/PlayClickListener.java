/*
 * Stores the arguments of MainActivity.onPlayClick as final fields and passes them on, with the
 * clicked view, on every click. The boolean and int arrays are one-element cells shared by
 * reference. A caller that later sets episodesLoaded[0] or changes the chosen season or episode is
 * therefore seen at click time, as MainActivityTest shows.
 */
package com.gardedex.moviestv;

import android.app.Dialog;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Click listener that holds its captured values and hands them, with the clicked view, to a static
 * MainActivity method.
 */
public final class PlayClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final boolean series;
    public final Dialog dialog;
    public final JSONObject title;
    public final String url;
    public final boolean[] episodesLoaded;
    public final ArrayList seasons;
    public final int[] season;
    public final ArrayList episodes;
    public final int[] episode;

    /**
     * The parameters come in the same order as onPlayClick's, minus the view.
     */
    public PlayClickListener(MainActivity activity, boolean series, boolean[] episodesLoaded, ArrayList seasons, int[] season, ArrayList episodes, int[] episode, Dialog dialog, JSONObject title, String url) {
        this.activity = activity;
        this.series = series;
        this.episodesLoaded = episodesLoaded;
        this.seasons = seasons;
        this.season = season;
        this.episodes = episodes;
        this.episode = episode;
        this.dialog = dialog;
        this.title = title;
        this.url = url;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity.onPlayClick(this.activity, this.series, this.episodesLoaded, this.seasons, this.season, this.episodes, this.episode, this.dialog, this.title, this.url, view);
    }
}
