/*
 * Tests LocationService through a listener that records each callback. Live updates from the
 * shadow location manager reach findBetterLocation, and the fix kept last reaches
 * stopLocationService. isBetterLocation is checked case by case against one current fix.
 * getAddressFromLocation, with the geocoder shadowed to one fixed address, hands that address to
 * adressRecived.
 */
package de.quataro.amedes.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

	private final List<Location> better = new ArrayList<Location>();
	private final List<Location> stopped = new ArrayList<Location>();
	/**
	 * Addresses go into a synchronized list and count down a latch, since the test waits up to 5
	 * seconds for that callback and reads the list afterwards.
	 */
	private final List<Address> addresses = Collections.synchronizedList(new ArrayList<Address>());
	private final CountDownLatch addressReceived = new CountDownLatch(1);

	private final LocationService service = new LocationService(RuntimeEnvironment.getApplication(),
			new LocationService.LocationServiceListener() {
				@Override
				public void findBetterLocation(Location location) {
					better.add(location);
				}

				@Override
				public void stopLocationService(Location currentLocation) {
					stopped.add(currentLocation);
				}

				@Override
				public void adressRecived(Address address) {
					addresses.add(address);
					addressReceived.countDown();
				}
			});

	/**
	 * Latitude and longitude are fixed, so the cases differ only in provider, time and accuracy.
	 */
	private static Location location(String provider, long time, float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(53.55);
		location.setLongitude(10.0);
		location.setTime(time);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void updatesReachTheListenerByTheBetterLocationRule() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		service.updateLocationLive();
		Location first = location(LocationManager.NETWORK_PROVIDER, 100000, 50);
		shadowOf(manager).simulateLocation(first);
		// The second fix is 50 s older than the first though more accurate (10 against 50); only
		// the first, with accuracy 50, may reach findBetterLocation.
		shadowOf(manager).simulateLocation(location(LocationManager.NETWORK_PROVIDER, 50000, 10));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, better.size());
		assertEquals(50, better.get(0).getAccuracy(), 0);

		stopped.clear();
		// Stopping must report the fix at time 100000, the one the listener got.
		service.stopLocationUpdates();
		assertEquals(1, stopped.size());
		assertEquals(100000, stopped.get(0).getTime());
	}

	@Test
	public void isBetterLocationWeighsTimeAccuracyAndProvider() {
		Location current = location("gps", 1000000, 20);
		assertTrue(service.isBetterLocation(current, null));
		// Against a gps fix at 1000000 ms with accuracy 20: a fix 61 s newer wins even at accuracy
		// 900, one 61 s older loses even at accuracy 1, and one 10 s older wins when it is more
		// accurate, at 10.
		assertTrue(service.isBetterLocation(location("network", 1061000, 900), current));
		assertFalse(service.isBetterLocation(location("gps", 939000, 1), current));
		assertTrue(service.isBetterLocation(location("network", 990000, 10), current));
		assertTrue(service.isBetterLocation(location("network", 1030000, 20), current));
		// At 30 s newer, accuracy 150 (130 worse) passes only from the same gps provider, while
		// 300 (280 worse) fails even there; a fix 10 s older at equal accuracy fails.
		assertTrue(service.isBetterLocation(location("gps", 1030000, 150), current));
		assertFalse(service.isBetterLocation(location("network", 1030000, 150), current));
		assertFalse(service.isBetterLocation(location("gps", 1030000, 300), current));
		assertFalse(service.isBetterLocation(location("gps", 990000, 20), current));
	}

	/** A geocoder that knows one address for every location. */
	@Implements(Geocoder.class)
	public static class OneAddressGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.GERMANY);
			address.setAddressLine(0, "Musterstraße 1");
			address.setLocality("Hamburg");
			return Collections.singletonList(address);
		}
	}

	@Test
	@Config(shadows = OneAddressGeocoder.class)
	public void addressOfALocationReachesTheListener() throws Exception {
		service.getAddressFromLocation(location("gps", 0, 10), RuntimeEnvironment.getApplication(), null);
		assertTrue(addressReceived.await(5, TimeUnit.SECONDS));
		assertEquals("Hamburg", addresses.get(0).getLocality());
	}
}
