/*
 * Tracks GPS fixes and NMEA sentences for a form and hands them out as one GGA-style NMEA string.
 * The constructor registers the instance with the main activity and drops the location manager if
 * GPS is off. After that, onResume and onPause start and stop both listeners. Location callbacks
 * store the latest coordinates and discard any saved sentence, while NMEA callbacks keep the
 * latest $GPGGA line. getNmea returns that line, or builds one from the coordinates, and then
 * resets everything.
 */
package com.fenlatra.droiddb;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

public class DroidDBGPS implements LocationListener, GpsStatus.NmeaListener
{
	private LocationManager locationManager;
	private double			latitude;
	private double			longitude;
	private double			altitude;
	private String			nmea;
	/**
	 * Link to another instance, set and read only through setNextGPS and getNextGPS.
	 */
	private DroidDBGPS		nextGPS = null;

	public DroidDBGPS(DroidDBForm aForm)
	{
		((DroidDBMain) aForm.getActivity()).addToListOfGPS(this);

		latitude = 0.0;
		longitude = 0.0;
		altitude = 0.0;
		nmea = null;

		locationManager = (LocationManager) aForm.getContext().getSystemService(Context.LOCATION_SERVICE);
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			Toast.makeText(aForm.getActivity(), "GPS not enabled", Toast.LENGTH_SHORT).show();
			// A null manager makes onResume and onPause do nothing, so no updates are ever
			// requested for this instance.
			locationManager = null;
		}
	}

	public void onResume()
	{
		if (locationManager != null)
		{
			// Zero minimum time and distance ask for every fix the provider produces.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, this);
			locationManager.addNmeaListener(this);
		}
	}

	public void onPause()
	{
		if (locationManager != null)
		{
			locationManager.removeNmeaListener(this);
			locationManager.removeUpdates(this);
		}
	}

	@Override
	public void onNmeaReceived(long timestamp, String nmea)
	{
		String _nmea = new String(nmea);
		// Only GGA sentences are kept; the prefix check ignores case and each match replaces the
		// previous one.
		if (_nmea.toUpperCase().startsWith("$GPGGA"))
			this.nmea = nmea;
	}

	@Override
	public void onLocationChanged(Location location)
	{
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		altitude = location.getAltitude();
		// A fix clears any saved sentence, so getNmea reports whichever arrived last: a GGA
		// sentence or a fix.
		nmea = null;
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	public String getNmea()
	{
		String value;
		if (nmea != null)
			value = nmea;
		else
		{
			StringBuilder sb = new StringBuilder();

			sb.append("$GPGGA,,"); // empty field for the absent position timestamp
			// Degrees are split into whole degrees and decimal minutes on the absolute value, and
			// the hemisphere letter carries the sign. Latitude 45.5 gives 45 and 30.0, written
			// "4530.0,N,"; longitude -7.25 gives 7 and 15.0, written "00715.0,W,".
			double dlat = latitude >= 0.0 ? latitude : -latitude;
			int lat1 = (int) dlat;
			double lat2 = (dlat - lat1) * 60;

			if (lat1 < 10)
				sb.append("0");
			sb.append(lat1);
			if (lat2 < 10.0)
				sb.append("0");
			String lat2str = Double.toString(lat2);
			// The minutes text is cut to at most 7 characters.
			if (lat2str.length() > 7)
				lat2str = lat2str.substring(0, 7);
			sb.append(lat2str);
			sb.append(",");
			if (latitude >= 0.0)
				sb.append("N");
			else
				sb.append("S");
			sb.append(",");

			double dlon = longitude >= 0.0 ? longitude : -longitude;
			int lon1 = (int) dlon;
			double lon2 = (dlon - lon1) * 60;

			if (lon1 < 10)
				sb.append("0");
			if (lon1 < 100)
				sb.append("0");
			sb.append(lon1);
			if (lon2 < 10.0)
				sb.append("0");
			String lon2str = Double.toString(lon2);
			if (lon2str.length() > 7)
				lon2str = lon2str.substring(0, 7);
			sb.append(lon2str);
			sb.append(",");
			if (longitude >= 0.0)
				sb.append("E");
			else
				sb.append("W");
			sb.append(",");

			sb.append(",,,");
			sb.append("" + altitude + ",M,");
			sb.append(",,,*");

			value = new String(sb);
		}

		// Reading consumes the data: until a new fix or sentence arrives, the next call builds a
		// sentence for 0,0 at altitude 0.
		latitude = 0.0;
		longitude = 0.0;
		altitude = 0.0;
		nmea = null;

		return value;
	}

	public void setNextGPS(DroidDBGPS aGPS)
	{
		nextGPS = aGPS;
	}

	public DroidDBGPS getNextGPS()
	{
		return nextGPS;
	}

}
