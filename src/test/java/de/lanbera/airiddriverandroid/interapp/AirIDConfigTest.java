/*
 * Exercises AirIDConfig, which keeps one default device name and passes it between apps through a
 * picker activity that answers with a result. Each activity is built with Robolectric, and package
 * manager entries, started activities and results are set and read through shadows. The first test
 * saves, loads, parcels and removes a config within one app. The second plays both sides: the
 * requester starts the picker, its request code is kept, and that code is fed back with the answer
 * into receiveIntent. The third installs a package under the provider's name and checks what
 * register and unregister return on repeated calls.
 */
package de.lanbera.airiddriverandroid.interapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Parcel;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AirIDConfigTest {
    /**
     * Name saved on one side and expected back unchanged after each round trip.
     */
    static final String DEVICE = "AirID 2 ABC";

    /**
     * The intent the provider side answers: a ResolveInfo registered for it makes the provider
     * resolvable, and an activity launched with it is treated as a request by handleIntent.
     */
    static Intent request() {
        return new Intent("de.lanbera.airid.central.GET_DEFAULT").setType("device/airid");
    }

    @Test
    public void savedDeviceLoadsBackAndCrossesAParcel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // create gives null for a null name, so no config exists without a device.
        assertNull(AirIDConfig.create(null));
        AirIDConfig.saveSharedPreferencesInternal(activity, AirIDConfig.create(DEVICE));
        // without the provider package, loading falls back to the local copy
        assertEquals(DEVICE, AirIDConfig.loadSharedPreferences(activity).getDevice());

        // setDataPosition(0) rewinds after writing; without it, createFromParcel would start
        // reading at the end of the written data.
        Parcel parcel = Parcel.obtain();
        AirIDConfig.loadSharedPreferencesInternal(activity).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(DEVICE, AirIDConfig.CREATOR.createFromParcel(parcel).getDevice());

        AirIDConfig.removeSharedPreferencesInternal(activity);
        // After removal, loadSharedPreferences finds neither a provider nor a local copy and
        // returns null.
        assertNull(AirIDConfig.loadSharedPreferences(activity));
    }

    @Test
    public void requestIsAnsweredWithTheProvidersDevice() {
        Activity requester = Robolectric.buildActivity(Activity.class).setup().get();
        // While nothing resolves request(), both calls return false and no picker is started.
        assertFalse(AirIDConfig.isProviderAccessible(requester));
        assertFalse(AirIDConfig.loadFromIntent(requester));
        ResolveInfo provider = new ResolveInfo();
        provider.activityInfo = new ActivityInfo();
        provider.activityInfo.packageName = "de.lanbera.airid.central";
        provider.activityInfo.name = "Picker";
        shadowOf(requester.getPackageManager()).addResolveInfoForIntent(request(), provider);
        assertTrue(AirIDConfig.isProviderAccessible(requester));
        assertTrue(AirIDConfig.loadFromIntent(requester));
        // loadFromIntent started the picker for a result; its request code is kept because
        // receiveIntent rejects answers with any other code, as the requestCode + 1 check shows.
        int requestCode = shadowOf(requester).getNextStartedActivityForResult().requestCode;

        // the provider with no device answers at once, without the extra
        Activity empty = Robolectric.buildActivity(Activity.class, request()).setup().get();
        // The callback throws, so the test fails if handleIntent runs it for a provider with no
        // saved device; it still returns true and finishes the activity.
        assertTrue(AirIDConfig.handleIntent(empty, empty.getIntent(), () -> { throw new AssertionError(); }));
        assertTrue(empty.isFinishing());
        // The empty answer carries no device, so receiveIntent returns null.
        assertNull(AirIDConfig.receiveIntent(requester, requestCode, Activity.RESULT_OK, shadowOf(empty).getResultIntent()));

        // the provider with a device runs react, which replies with it
        Activity picker = Robolectric.buildActivity(Activity.class, request()).setup().get();
        AirIDConfig.saveSharedPreferencesInternal(picker, AirIDConfig.create(DEVICE));
        AtomicBoolean reacted = new AtomicBoolean();
        // handleIntent returns false for an intent that is not request().
        assertFalse(AirIDConfig.handleIntent(picker, new Intent(Intent.ACTION_VIEW), () -> reacted.set(true)));
        assertTrue(AirIDConfig.handleIntent(picker, picker.getIntent(), () -> reacted.set(true)));
        assertTrue(reacted.get());
        // sendIntent sets RESULT_OK and the result intent that the requester reads below.
        AirIDConfig.sendIntent(picker, true);
        ShadowActivity answer = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, answer.getResultCode());

        // Clearing the requester's local copy first shows that the later local load comes from
        // receiveIntent storing the answer.
        AirIDConfig.removeSharedPreferencesInternal(requester);
        assertNull(AirIDConfig.receiveIntent(requester, requestCode + 1, Activity.RESULT_OK, answer.getResultIntent()));
        assertEquals(DEVICE, AirIDConfig.receiveIntent(requester, requestCode, Activity.RESULT_OK, answer.getResultIntent()).getDevice());
        assertEquals(DEVICE, AirIDConfig.loadSharedPreferencesInternal(requester).getDevice());

        // a cancelled answer starts the picker again
        assertNull(AirIDConfig.receiveIntent(requester, requestCode, Activity.RESULT_CANCELED, null));
        assertEquals(requestCode, shadowOf(requester).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void unregisteredListenerRegistersAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo provider = new PackageInfo();
        provider.packageName = "de.lanbera.airid.central";
        provider.applicationInfo = new ApplicationInfo();
        provider.applicationInfo.packageName = provider.packageName;
        provider.applicationInfo.dataDir = activity.getDir("provider", 0).getPath();
        // register is called only after a package with the provider's name is installed, with a
        // data directory the test creates.
        shadowOf(activity.getPackageManager()).installPackage(provider);
        AirIDConfig.ConfigListener listener = config -> { };
        // Each pair of calls returns true and then false. After unregistering, the same listener
        // can be registered again.
        assertTrue(AirIDConfig.register(activity, listener));
        assertFalse(AirIDConfig.register(activity, listener));
        assertTrue(AirIDConfig.unregister(activity, listener));
        assertFalse(AirIDConfig.unregister(activity, listener));
        assertTrue(AirIDConfig.register(activity, listener));
        assertTrue(AirIDConfig.unregister(activity, listener));
    }
}
