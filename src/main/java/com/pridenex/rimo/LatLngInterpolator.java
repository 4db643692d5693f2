/*
 * Interpolates between two map coordinates for a given fraction, with three interchangeable
 * strategies behind one interface. Linear and LinearFixed blend latitude and longitude as plain
 * numbers, and LinearFixed also wraps longitude to take the shorter way around. Spherical follows
 * the great-circle arc between the points.
 */
package com.pridenex.rimo;

import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

import com.google.android.gms.maps.model.LatLng;

public interface LatLngInterpolator {
	LatLng interpolate(float fraction, LatLng a, LatLng b);
	
	class Linear implements LatLngInterpolator {
		
		@Override
		public LatLng interpolate(float fraction, LatLng a, LatLng b) {
			// Plain blend: fraction 0 gives a and fraction 1 gives b. Going from longitude 170 to
			// -170 passes through 0, the long way round.
			double lat = (b.latitude - a.latitude) * fraction + a.latitude;
			double lng = (b.longitude - a.longitude) * fraction + a.longitude;
			return new LatLng(lat, lng);
		}
	}
	
	class LinearFixed implements LatLngInterpolator {
		
		@Override
		public LatLng interpolate(float fraction, LatLng a, LatLng b) {
			double lat = (b.latitude - a.latitude) * fraction + a.latitude;
			double lngDelta = b.longitude - a.longitude;
			
			// take the shorter way across the 180th meridian
			if (Math.abs(lngDelta) > 180){
				// Example: 170 to -170 gives a delta of -340, which becomes +20, so fraction 0.5
				// yields longitude 180. The result can lie outside -180..180 before LatLng
				// receives it.
				lngDelta -= Math.signum(lngDelta) * 360;
			}
			
			double lng = lngDelta * fraction + a.longitude;
			return new LatLng(lat, lng);
		}
	}
	
	class Spherical implements LatLngInterpolator {
		
		@Override
		public LatLng interpolate(float fraction, LatLng from, LatLng to) {
			
			double fromLat = toRadians(from.latitude);
			double fromLng = toRadians(from.longitude);
			
			double toLat = toRadians(to.latitude);
			double toLng = toRadians(to.longitude);
			
			double cosFromLat = cos(fromLat);
			double cosToLat = cos(toLat);

			// Central angle in radians between the points, from the haversine formula in
			// computeAngleBetween.
			double angle = computeAngleBetween(fromLat, fromLng, toLat, toLng);
			
			double sinAngle = sin(angle);

			// The weights below divide by sin(angle), which nears zero when the points coincide or
			// lie opposite each other, so from is returned instead.
			if (sinAngle < 1E-6) {
				return from;
			}
			
			// Slerp weights: fraction 0 gives a=1 and b=0, so the result is from, and fraction 1
			// gives to. The points are blended as unit vectors, then turned back into latitude and
			// longitude with atan2.
			double a = sin((1 - fraction) * angle) / sinAngle;
			double b = sin(fraction * angle) / sinAngle;

			double x = a * cosFromLat * cos(fromLng) + b * cosToLat * cos(toLng);
			double y = a * cosFromLat * sin(fromLng) + b * cosToLat * sin(toLng);
			double z = a * sin(fromLat) + b * sin(toLat);

			double lat = atan2(z, sqrt(x * x + y * y));
			double lng = atan2(y, x);

			return new LatLng(toDegrees(lat), toDegrees(lng));
		}

		private double computeAngleBetween(double fromLat, double fromLng, double toLat, double toLng) {
			double dLat = fromLat - toLat;
			double dLng = fromLng - toLng;
			return 2 * asin(sqrt(pow(sin(dLat / 2), 2) + cos(fromLat) * cos(toLat) * pow(sin(dLng / 2), 2)));
		}
	}
}
