/*
 * Checks the separate jobs of ApkUpdater and its neighbours under Robolectric: choosing TrueHD
 * state by MIME type, building order-free signer sets, building IntSet flags once, counting
 * key-event replies for a KeyEventTracker, and copying the downloading flag. The activity field
 * holds whatever a role needs: a MainActivity, a KeyEventTracker or a Long.
 */
package unnamed;

import static org.junit.Assert.*;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.view.KeyEvent;

import ec.occean.occean_tv.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterTest {
    @Test
    public void onlyTrueHdTrackGetsDecoder() {
        // Only the MIME type audio/true-hd gets TrueHD state; other audio, such as audio/ac3, gets
        // null.
        assertNotNull(new AudioTrackState(new AudioFormatInfo(new TrackFormat("audio/true-hd")), null, null).trueHdInfo);
        assertNull(new AudioTrackState(new AudioFormatInfo(new TrackFormat("audio/ac3")), null, null).trueHdInfo);
    }

    private static PackageInfo signedBy(Signature... signers) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.signingInfo = new SigningInfo(2, List.of(signers), null, List.of(signers));
        return packageInfo;
    }

    @Test
    public void signerSetIgnoresOrderAndIsNeverNull() {
        Signature first = new Signature(new byte[] {1});
        Signature second = new Signature(new byte[] {2});
        // Sets compare by contents, so swapping the signer order must give an equal result.
        assertEquals(ApkUpdater.signaturesOf(signedBy(first, second)), ApkUpdater.signaturesOf(signedBy(second, first)));
        // A PackageInfo without signingInfo must give an empty set rather than null;
        // EmptySignatures.INSTANCE would pass, because AbstractSet equality compares contents.
        assertEquals(Set.of(), ApkUpdater.signaturesOf(new PackageInfo()));
    }

    @Test
    public void builtSetHoldsAddedFlagsAndClosesBuilder() {
        ApkUpdater builder = new ApkUpdater();
        builder.add(3);
        IntSet set = builder.build();
        assertTrue(set.flags.get(3));
        assertFalse(set.flags.get(4));
        // After build the builder is closed, so both add and a second build throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> builder.add(5));
        assertThrows(IllegalStateException.class, builder::build);
    }

    /**
     * Counts the key downs that reach the activity, showing whether onUnhandled passed the event
     * on; returning true marks the event as handled.
     */
    public static class Owner extends MainActivity {
        int keyDowns;

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            this.keyDowns++;
            return true;
        }
    }

    private static ApkUpdater reply(KeyEventTracker tracker) {
        ApkUpdater updater = new ApkUpdater(0);
        // Each reply gets its own updater, whose activity field is the shared tracker.
        updater.activity = tracker;
        return updater;
    }

    @Test
    public void keyGoesToOwnerOnceOnlyWhenNoReplyHandledIt() {
        Owner owner = Robolectric.buildActivity(Owner.class).setup().get();
        KeyEventTracker tracker = new KeyEventTracker(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A), owner, 2);
        ApkUpdater first = reply(tracker);
        first.onKeyEventHandled(false);
        // A second reply from the same updater must not count again, so the owner still sees
        // nothing.
        first.onKeyEventHandled(false);
        assertEquals(0, owner.keyDowns);
        // A reply from another updater completes the count of 2 with no handler, so the owner gets
        // the key exactly once.
        reply(tracker).onKeyEventHandled(false);
        assertEquals(1, owner.keyDowns);

        tracker = new KeyEventTracker(tracker.event, owner, 2);
        // One handled reply keeps the event from the owner, whatever the other reply says.
        reply(tracker).onKeyEventHandled(true);
        reply(tracker).onKeyEventHandled(false);
        assertEquals(1, owner.keyDowns);
    }

    @Test
    public void copyTakesFlagAndNeedsLongActivity() {
        ApkUpdater source = new ApkUpdater(0);
        source.activity = 5L;
        source.downloading = true;
        assertTrue(new ApkUpdater(source).downloading);
        // The copy reads the source's activity as a Long; a builder from the no-arg constructor
        // holds something else there, so copying it throws ClassCastException.
        assertThrows(ClassCastException.class, () -> new ApkUpdater(new ApkUpdater()));
    }
}
