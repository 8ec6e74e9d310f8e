/*
 * Each test opens Audio170238 and settles Host, using the screen's playlist, whose rows 0 to 2 are
 * Low, Middle and High Tone. It then drives the screen through row taps, player-bar buttons,
 * toolbar items and context menu items, and checks AudioService's state and the visible views.
 * Host gives every track TRACK_MS of playing time. idle() advances the main looper's clock so
 * tracks finish and blinking labels toggle.
 */
package com.privinor.hiphoprapmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Playing tracks from the player screen, through the activity and the playback service. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Kept so the same activity can be read back and recreated as on rotation.
     */
    private ActivityController<Audio170238> controller;
    private AudioService service;

    @Before
    public void startScreen() {
        Host.install();
        controller = Robolectric.buildActivity(Audio170238.class).setup();
        Host.settle();
        service = Host.service(AudioService.class);
    }

    private Audio170238 activity() {
        return controller.get();
    }

    private void tap(int row) {
        RecyclerView rows = activity().findViewById(R.id.recycler);
        // The row must be laid out for its view holder to be found.
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        Host.settle();
    }

    private void click(int id) {
        activity().findViewById(id).performClick();
        Host.settle();
    }

    private void menu(int id) {
        ((Toolbar) activity().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        Host.settle();
    }

    private void idle(long ms) {
        // Advances the main looper's clock so delayed tasks fall due, then settles whatever they
        // start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Host.settle();
    }

    private String text(int id) {
        return ((TextView) activity().findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity().findViewById(id).getVisibility();
    }

    private boolean marked(int row) {
        RecyclerView rows = activity().findViewById(R.id.recycler);
        // getChildAt counts laid-out children, so this matches the adapter row only while row 0 is
        // the first child.
        return rows.getChildAt(row).findViewById(R.id.row_state).getVisibility() == View.VISIBLE;
    }

    private String shared() {
        // Each share starts an activity; taking the next started one means each call reads a fresh
        // share.
        Intent share = shadowOf(activity()).getNextStartedActivity();
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingARowPlaysItAndThePlayerBarControlsIt() {
        tap(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Middle Tone", text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertTrue(marked(1));
        // Once the seek bar has had time to update, it spans the whole track.
        idle(300);
        SeekBar seekBar = activity().findViewById(R.id.seekbar);
        assertEquals(Host.TRACK_MS, seekBar.getMax());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        int position = service.getPosition();
        // While paused, the elapsed-time label blinks: hidden after 500 ms, shown again after
        // another 500.
        idle(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // Resuming continues from the paused position rather than from the start.
        assertTrue(service.getPosition() >= position);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        // fromUser true makes this a seek by the listener, as a drag would be.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
        Host.settle();
        assertEquals(700, service.getPosition());
        // 700 ms is less than a whole second, so the label reads 0:00.
        assertEquals("0:00", text(R.id.time_current));

        click(R.id.next);
        assertEquals("High Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Middle Tone", text(R.id.track_title));

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void aFinishedTrackFollowsTheRepeatMode() {
        // Row 2 is the last row; in the starting repeat mode, playback does not go past it.
        tap(2);
        idle(Host.TRACK_MS + 100);
        assertTrue(service.isFinished());

        // The first press repeats the current song, so the track restarts at its end and stays at
        // row 2.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        tap(2);
        idle(Host.TRACK_MS + 100);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        // The second press makes the end of the last row wrap to row 0, and prev from row 0 wraps
        // back to the last row.
        click(R.id.indicator_repeat);
        idle(Host.TRACK_MS);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Low Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("High Tone", text(R.id.track_title));
    }

    @Test
    public void shuffleOrderDecidesWhatComesNext() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The order is read after shuffle is switched on; next and the end of a track both follow
        // it.
        java.util.List<Integer> order = service.getPlaylist().shuffleOrder;
        tap(order.get(0));
        click(R.id.next);
        assertEquals(order.get(1).intValue(), service.getPlaylist().getCurrentIndex());
        idle(Host.TRACK_MS);
        assertEquals(order.get(2).intValue(), service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shareTellsWhatIsPlaying() {
        // With nothing playing, the shared text names the app instead of a track.
        menu(R.id.share);
        assertEquals("Listening to Hip Hop Rap Music", shared());
        tap(0);
        menu(R.id.share);
        assertEquals("Listening to Low Tone", shared());
        RoboMenuItem item = new RoboMenuItem(2);
        // Group 4 on row 2 shares that row's title, not the title of the playing one.
        item.setGroupId(4);
        activity().onContextItemSelected(item);
        assertEquals("Listening to High Tone", shared());
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheErrorAndStops() {
        tap(0);
        // The playlist gains a fourth row whose asset cannot be opened.
        service.getPlaylist().items.add(new AudioItem("Gone", "gone.wav", "", AudioItem.Type.ASSET));
        RoboMenuItem item = new RoboMenuItem(3);
        // Group 14 on row 3 tries to play it.
        item.setGroupId(14);
        activity().onContextItemSelected(item);
        Host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // A failed open leaves no position, reported as -1.
        assertEquals(-1, service.getPosition());
        assertEquals("Could not play Gone.", text(R.id.track_title));
    }

    @Test
    public void rotationKeepsTitleModesAndPlayingRow() {
        tap(1);
        click(R.id.indicator_repeat);
        // recreate destroys and rebuilds the activity, while Host keeps the one AudioService
        // instance alive.
        controller.recreate();
        Host.settle();
        assertEquals("Middle Tone", text(R.id.track_title));
        assertTrue(marked(1));
        assertNotEquals(-1, service.getPlaylist().getCurrentIndex());
        // One press of the repeat indicator gives ONE_TRACK.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
    }
}
