package me.welretor.util;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Wraps the Location Manager class in an easy to use class 
 */
public class LocationManagerWrapper {

	/**
	 * Five minutes in milliseconds (300000). It serves as the age window in isBetterLocation and
	 * as the minimum interval passed to requestLocationUpdates.
	 */
	private static final int FIVE_MINUTES = 5 * 60 * 1000;
	
	private LocalLocationListener localLocationListener;
	private LocationManager locationManager;
	private Location lastKnownLocation;
	private LocationListener networkListener = new ThisLocationListener();
	
	/**
	 * Returns true when there is no current best and false for a null candidate. Otherwise age
	 * decides first, and accuracy decides only within five minutes either way.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
	    boolean isBetter = true;
	    
	    if ( currentBestLocation == null ) {
	    	isBetter = true;
	    } else if ( location == null ) {
	    	isBetter = false;
	    } else {
	    
		    // Check whether the new location fix is newer or older
		    long timeDelta = location.getTime() - currentBestLocation.getTime();
		    boolean isSignificantlyNewer = timeDelta > FIVE_MINUTES;
		    boolean isSignificantlyOlder = timeDelta < -FIVE_MINUTES;
		    boolean isNewer = timeDelta > 0;
		
		    // If it's been more than five minutes since the current location, use the new location
		    // because the user has likely moved.
		    if (isSignificantlyNewer) {
		        isBetter = true;
		    // If the new location is more than five minutes older, it must be worse
		    } else if (isSignificantlyOlder) {
		        isBetter = false;
		    } else {
		    	// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				boolean isLessAccurate = accuracyDelta > -25;
				boolean isMoreAccurate = accuracyDelta < -50;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;
				
				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(location.getProvider(),
				    currentBestLocation.getProvider());
		
				// Determine location quality using a combination of timeliness and accuracy
				isBetter = isMoreAccurate || isNewer && !isLessAccurate || isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
		    }
	    }
	    
	    return isBetter;
	}
	
	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}
	
	/**
	 * Synchronized because provider callbacks, the constructor and activate all reach here. The
	 * listener is told only when the stored fix is replaced.
	 */
	protected synchronized void trySetLocation( Location newLocation ) {
		System.out.println("LocationManagerWrapper.trySetLocation() " + newLocation);
		if ( isBetterLocation( newLocation, lastKnownLocation ) ) {
			lastKnownLocation = newLocation;
			if ( localLocationListener != null ) {
				localLocationListener.onLocationChanged( lastKnownLocation );
			}
		}
	}
	
	protected synchronized void initializeLocation() {
		if ( locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ) {
			Location locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			
			if ( locationNetwork != null ) {
				trySetLocation(locationNetwork);
			}
		} else {
			System.out.println("LocationManagerWrapper.initializeLocation() NETWORK NOT ENABLED");
		}
		
		// After this, getLastKnownLocation never returns null. The placeholder has a zero
		// timestamp, so any real fix with a current time counts as significantly newer and
		// replaces it.
		if ( lastKnownLocation == null ) {
			System.out.println("LocationManagerWrapper.initializeLocation() SET DEFAULT LOCATION");
			lastKnownLocation = new Location(LocationManager.NETWORK_PROVIDER);
		}
	}
	
	public LocationManagerWrapper( LocationManager locationManager ) {
		this.locationManager = locationManager;
		
		initializeLocation();
	}
	
	/**
	 * Re-reads the cached fix before subscribing, so a new listener can receive it at once.
	 * Updates then arrive at most every five minutes or every 100 metres.
	 */
	public synchronized void activate( LocalLocationListener listener ) {
		localLocationListener = listener;
		
		initializeLocation();
		
		if ( locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, FIVE_MINUTES, 100, networkListener);
		}
		
	}
	
	/**
	 * Removes the same listener instance that activate registered. Later fixes no longer reach any
	 * local listener.
	 */
	public synchronized void deactivate() {
		locationManager.removeUpdates(networkListener);
		localLocationListener = null;
	}
	
	public synchronized Location getLastKnownLocation() {
		return lastKnownLocation;
	}
	
	/**
	 * Null fixes are logged and dropped. Provider status and enable or disable events are ignored.
	 */
	private class ThisLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			if ( location != null ) {
				System.out.println("LocationManagerWrapper.onLocationChanged()");
				trySetLocation(location);
			} else {
				System.out.println("LocationManagerWrapper.onLocationChanged() NULL!!!");
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}

		@Override
		public void onProviderEnabled(String provider) {
			
		}

		@Override
		public void onProviderDisabled(String provider) {
			
		}
		
		
	}
}
