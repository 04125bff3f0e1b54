/*
 * Routes each audio request to one of two backends chosen by a boolean flag: short sounds go
 * through a shared SoundPool, and longer tracks go through one prepared MediaPlayer per loaded
 * file. Each backend hands out its own integer ids. Every later call on an id must pass the same
 * flag that was used to load it. Pausing, resuming and volume changes reach only the MediaPlayer
 * backend and are ignored for SoundPool ids. Lifecycle pause and resume calls are forwarded to
 * both backends.
 */
package com.talnelix;

import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class AudioManager {

    private IncidentalAudioManager mIncidental = null;
    private OngoingAudioManager mOngoing = null;

    /**
     * The flag picks whose id space the id belongs to. A MediaPlayer id passed with incidental set
     * to true would be unloaded from the SoundPool instead.
     */
    public void deleteAudioResource(int id, boolean incidental) {
        if (incidental) {
            mIncidental.deleteAudioResource(id);
        }
        else {
            mOngoing.deleteAudioResource(id);
        }
    }

    /**
     * Returns the SoundPool sound id for incidental sounds, or the MediaPlayer map key otherwise;
     * the MediaPlayer path returns -1 when opening or preparing fails.
     */
    public int getAudioResource(String path, boolean incidental) {
        if (incidental) {
            return mIncidental.getAudioResource(path);
        }
        else {
            return mOngoing.getAudioResource(path);
        }
    }

    class IncidentalAudioManager {

        private SoundPool mSoundPool = null;

        public IncidentalAudioManager() {
            // At most 5 streams play at once; the third argument is the sample-rate converter
            // quality, passed as 0.
            mSoundPool = new SoundPool(5,  //max streams
                    android.media.AudioManager.STREAM_MUSIC,
                    0);
        }

        public void deleteAudioResource(int id) {
            mSoundPool.unload(id);
        }

        public int getAudioResource(String path) {
            File file = new File(path);
            // The second argument is the load priority; the returned sound id is what play and
            // unload take.
            return mSoundPool.load(file.getAbsolutePath(), 1);
        }

        public void playAudioResource(int id) {
            // The stream id returned by play is discarded, and loop 0 plays the sound once.
            mSoundPool.play(id,
                    1.0f, //left volume
                    1.0f, //right volume
                    1,    //priority
                    0,    //loop
                    1.0f);//playback rate
        }

        public void restartAudioResource(int id) {
            // Each play starts a new stream, so a playback already running keeps going alongside
            // the new one.
            playAudioResource(id);
        }

        public void onPause() {

        }

        public void onResume() {

        }

    }

    /**
     * Ids are consecutive counter values that are never reused after deletion. Players paused
     * through pauseResourceAudioResource are remembered so that only they are resumed.
     */
    class OngoingAudioManager implements MediaPlayer.OnCompletionListener {

        /**
         * Advanced only after a successful prepare, so a failed load does not use up an id.
         */
        private int mTopId = 0;

        private HashMap<Integer, MediaPlayer> mPlayersById =
                new HashMap<Integer, MediaPlayer>();

        private ArrayList<MediaPlayer> mPausedPlayers =
                new ArrayList<MediaPlayer>();

        public void deleteAudioResource(int id) {
            if (mPlayersById.containsKey(id)) {
                mPlayersById.get(id).release();
                mPlayersById.remove(id);
            }
        }

        public int getAudioResource(String path) {
            File file = new File(path);
            MediaPlayer player = new MediaPlayer();
            // The listener is attached before prepare, so completion is reported from the first
            // playback.
            player.setOnCompletionListener(this);
            // The player keeps its own copy of the descriptor, so the stream is closed after use.
            try (FileInputStream stream = new FileInputStream(file)) {
                player.setDataSource(stream.getFD());
                // Synchronous prepare, so the player can start as soon as its id is returned.
                player.prepare();
                mPlayersById.put(mTopId, player);
                // Post-increment: the first successful load stores the player under 0, returns 0
                // and leaves mTopId at 1.
                return mTopId++;
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
                // The unused player is released on failure; -1 tells the caller no id was created.
                player.release();
                return -1;
            } catch (IOException e) {
                e.printStackTrace();
                player.release();
                return -1;
            }
        }

        /**
         * Pauses without recording the player, so resumeResourceAudioResource will not restart it;
         * playAudioResource does.
         */
        public void pauseAudioResource(int id) {
            if (mPlayersById.get(id).isPlaying()) {
                mPlayersById.get(id).pause();
            }
        }


        public void pauseResourceAudioResource(int id) {
            MediaPlayer p = mPlayersById.get(id);
            if (p.isPlaying()) {
                p.pause();
                mPausedPlayers.add(p);
            }
        }

        public void playAudioResource(int id) {
            mPlayersById.get(id).start();
        }

        public void restartAudioResource(int id) {
            MediaPlayer p = mPlayersById.get(id);
            // Seeking to 0 before start restarts the track from its beginning whether it was
            // playing, paused or finished.
            p.seekTo(0);
            p.start();
        }

        public void resumeResourceAudioResource(int id) {
            MediaPlayer p = mPlayersById.get(id);
            // Only players recorded by pauseResourceAudioResource are started, and each is removed
            // so a second resume does nothing.
            if (mPausedPlayers.contains(p)) {
                p.start();
                mPausedPlayers.remove(p);
            }
        }

        public void setVolume(int id, float leftVolume, float rightVolume) {
            if (mPlayersById.containsKey(id)) {
                mPlayersById.get(id).setVolume(leftVolume, rightVolume);
            }
        }

        public void onPause() {

        }

        public void onResume() {

        }

        @Override
        public void onCompletion(MediaPlayer mp) {

        }

    }

    /**
     * Both backends are built here, so the dispatch methods use them without null checks.
     */
    public AudioManager() {
        mIncidental = new IncidentalAudioManager();
        mOngoing = new OngoingAudioManager();
    }

    public void onPause() {
        mIncidental.onPause();
        mOngoing.onPause();
    }

    public void onResume() {
        mIncidental.onResume();
        mOngoing.onResume();
    }

    public void pauseAudioResource(int id) {
        mOngoing.pauseAudioResource(id);
    }

    public void pauseResourceAudioResource(int id, boolean incidental) {
        if (!incidental) {
            mOngoing.pauseResourceAudioResource(id);
        }
    }

    public void playAudioResource(int id, boolean incidental) {
        if (incidental) {
            mIncidental.playAudioResource(id);
        }
        else {
            mOngoing.playAudioResource(id);
        }
    }

    public void restartAudioResource(int id, boolean incidental) {
        if (incidental) {
            mIncidental.restartAudioResource(id);
        }
        else {
            mOngoing.restartAudioResource(id);
        }
    }

    public void resumeResourceAudioResource(int id, boolean incidental) {
        if (!incidental) {
            mOngoing.resumeResourceAudioResource(id);
        }
    }

    public void setVolume(int id, boolean incidental, float leftVolume, float rightVolume) {
        if (!incidental) {
            mOngoing.setVolume(id, leftVolume, rightVolume);
        }
    }

}
