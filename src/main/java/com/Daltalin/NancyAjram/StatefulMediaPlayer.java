package com.Daltalin.NancyAjram;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.EnumSet;

/**
 * MediaPlayer that keeps track of its own state, as the platform's MediaPlayer state diagram
 * defines it, so callers can ask whether an operation is allowed before they call it.
 */
class StatefulMediaPlayer extends MediaPlayer {
    enum State {
        Idle, Initialized, Preparing, Prepared, Started, Paused, PlaybackCompleted, End, Error
    }

    /** Operations callers ask about, each with the states the platform allows it in. */
    enum Operation {
        SEEK_TO(State.Prepared, State.Started, State.Paused, State.PlaybackCompleted);

        private final EnumSet<State> validStates;

        Operation(State first, State... rest) {
            this.validStates = EnumSet.of(first, rest);
        }
    }

    private State state = State.Idle;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;

    StatefulMediaPlayer() {
        super.setOnPreparedListener(mp -> {
            this.state = State.Prepared;
            if (this.onPreparedListener != null) {
                this.onPreparedListener.onPrepared(mp);
            }
        });
        super.setOnCompletionListener(mp -> {
            // After an error the platform reports completion too; the player stays in Error.
            if (this.state != State.Error) {
                this.state = State.PlaybackCompleted;
            }
            if (this.onCompletionListener != null) {
                this.onCompletionListener.onCompletion(mp);
            }
        });
        super.setOnErrorListener((mp, what, extra) -> {
            this.state = State.Error;
            return false;
        });
    }

    boolean canPerform(Operation operation) {
        return operation.validStates.contains(this.state);
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        this.onPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        this.onCompletionListener = listener;
    }

    @Override
    public void setDataSource(String path) throws IOException {
        super.setDataSource(path);
        this.state = State.Initialized;
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        super.setDataSource(context, uri);
        this.state = State.Initialized;
    }

    @Override
    public void prepareAsync() {
        super.prepareAsync();
        this.state = State.Preparing;
    }

    @Override
    public void start() {
        super.start();
        this.state = State.Started;
    }

    @Override
    public void pause() {
        super.pause();
        this.state = State.Paused;
    }

    @Override
    public void release() {
        super.release();
        this.state = State.End;
    }
}
