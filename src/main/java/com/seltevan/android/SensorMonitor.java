/*
 * Registers itself with the SensorManager of MainActivity.instance for accelerometer, orientation,
 * pressure and ambient temperature sensors, and turns their readings into values written onto that
 * activity and its compass. Each start method registers a sensor only while its field is null, and
 * each stop method unregisters it and nulls the field, so repeated starts register once. The
 * accelerometer is shared by startAccelerometer and the orientation fallback through
 * accelerometerAlt and accelerometer, with one registration released only when neither field still
 * holds it. onSensorChanged dispatches on sensor type, and the magnetic fallback reuses the latest
 * accelerometer values.
 */
package com.seltevan.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.GameEngine;

class SensorMonitor implements SensorEventListener {
	/**
	 * accelerometer is set by the orientation fallback and accelerometerAlt by startAccelerometer;
	 * when both are in use they refer to the same registered sensor.
	 */
	Sensor accelerometer = null;
	Sensor accelerometerAlt = null;
	Sensor pressureSensor = null;
	Sensor temperatureSensor = null;
	Sensor rotationSensor = null;
	Sensor magneticSensor = null;
	
	/**
	 * Latest accelerometer and magnetic readings, combined in the magnetic branch to compute a
	 * heading; both start at zero.
	 */
	private float[] accelValues = new float[3];
	private float[] magneticValues = new float[3];
	
	long startTime =  System.currentTimeMillis();
	long sampleWindow = 3;
	/**
	 * Running sums and counts for the five-reading averages of pressure and temperature, reset
	 * after each average is published.
	 */
	double pressureSum = 0.0;
	int pressureCount = 0;
	double temperatureSum = 0.0;
	int temperatureCount = 0;
	/**
	 * Time of the last rotation-vector event; the magnetic fallback updates the compass only when
	 * this is more than a second old.
	 */
	long lastRotationTime = 0;
	
	
	/**
	 * Unregisters this listener from every sensor in one call; the sensor fields keep their
	 * values.
	 */
	public void unregisterAll() {
		SensorManager sm = (SensorManager) MainActivity.instance.getSystemService(Context.SENSOR_SERVICE);
		// this also turns off the accelerometer; stopOrientation keeps it while still in use
		sm.unregisterListener(this);
	}

	/**
	 * Releases the accelerometer for startAccelerometer; the listener is removed only if the
	 * orientation fallback is not also holding it, otherwise just the alias is dropped.
	 */
	public void stopAccelerometer() {
		if (accelerometerAlt != null) {
			if (accelerometer == null) { // if not aliased to accelerometer
				SensorManager sm = (SensorManager) MainActivity.instance.getSystemService(Context.SENSOR_SERVICE);
				sm.unregisterListener(this, accelerometerAlt);
			}
			accelerometerAlt = null;
		}
	}
	
	/**
	 * Releases whichever orientation source was registered; the accelerometer is unregistered only
	 * if startAccelerometer does not still hold it in accelerometerAlt.
	 */
	public void stopOrientation() {
		SensorManager sm = (SensorManager) MainActivity.instance.getSystemService(Context.SENSOR_SERVICE);
		if (rotationSensor != null) {
			sm.unregisterListener(this, rotationSensor);
			rotationSensor = null;
		}
		if (magneticSensor != null) {
			sm.unregisterListener(this, magneticSensor);
			magneticSensor = null;
		}
		if (accelerometer != null) {
			if (accelerometerAlt == null)
				sm.unregisterListener(this, accelerometer);
			accelerometer = null;
		}
	}
	
	public void stopPressure() {
		if (pressureSensor != null) {
			SensorManager sm = (SensorManager) MainActivity.instance.getSystemService(Context.SENSOR_SERVICE);
			sm.unregisterListener(this, pressureSensor);
			pressureSensor = null;
		}
	}
	
	public void stopTemperature() {
		if (temperatureSensor != null) {
			SensorManager sm = (SensorManager) MainActivity.instance.getSystemService(Context.SENSOR_SERVICE);
			sm.unregisterListener(this, temperatureSensor);
			temperatureSensor = null;
		}
	}
	
	/**
	 * If the orientation fallback already registered the accelerometer, it is reused as an alias
	 * rather than registered twice; on a device without one, accelerometerAlt stays null.
	 */
	public void startAccelerometer() {
		if (accelerometerAlt == null) { // not already started
			if (accelerometer == null) {
				SensorManager sm = (SensorManager) MainActivity.instance.getSystemService(Context.SENSOR_SERVICE);
				accelerometerAlt = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				if (accelerometerAlt != null)
					sm.registerListener(this, accelerometerAlt, SensorManager.SENSOR_DELAY_GAME);	 
			}
			else
				accelerometerAlt = accelerometer; // use alias
		}
	}
		
	/**
	 * Prefers the rotation vector sensor; only when the device has none does it register the
	 * magnetic field sensor plus an accelerometer, reusing the one from startAccelerometer when
	 * present. A failed registerListener is only printed and leaves the field set.
	 */
	public void startOrientation() {

		SensorManager sm = (SensorManager) MainActivity.instance.getSystemService(Context.SENSOR_SERVICE);    			 

		if (rotationSensor == null) {
			rotationSensor = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
			if (rotationSensor != null) {
				if (!sm.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME)) {
					System.out.println("TYPE_ROTATION_VECTOR Init Failed");
				}
			}
		}
		// fall back to magnetic field plus accelerometer
		if (rotationSensor == null) {
			if (magneticSensor == null) {
				magneticSensor = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				if (magneticSensor != null) {
					if (!sm.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_GAME)) {
						System.out.println("TYPE_MAGNETIC_FIELD Init Failed");
					}
				}
			}
			if (accelerometer == null) {
				if (accelerometerAlt == null) {
					accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
					sm.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
				}
				else
					accelerometer = accelerometerAlt; // use alias
				
			}
		}
	}
	/**
	 * Registers the default pressure sensor once; on a device without one the field stays null, so
	 * the next call tries again. startTemperature works the same way.
	 */
	public void startPressure() {
		if (pressureSensor == null) {
			SensorManager sm = (SensorManager) MainActivity.instance.getSystemService(Context.SENSOR_SERVICE);
			pressureSensor = sm.getDefaultSensor(Sensor.TYPE_PRESSURE);
			if (pressureSensor != null)
				sm.registerListener(this, pressureSensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}
	
	public void startTemperature() {
		if (temperatureSensor == null) {
			SensorManager sm = (SensorManager) MainActivity.instance.getSystemService(Context.SENSOR_SERVICE);
			temperatureSensor = sm.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
			if (temperatureSensor != null)
				sm.registerListener(this, temperatureSensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Accuracy below 3, the SensorManager high-accuracy status, on the rotation vector shows
		// the user a message asking for calibration.
		if (sensor == rotationSensor) {
			if (accuracy < 3)
				GameEngine.showMessage("指南针精度差，请用手机在空中画8字");
		}
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Adds the summed absolute change on all three axes since the previous event to both tilt
		// and accuracy, then stores the new reading as the next baseline.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

			    accelValues[0] = event.values[0];
			    accelValues[1] = event.values[1];
			    accelValues[2] = event.values[2];
			 
	            MainActivity.instance.tilt += Math.abs(event.values[0]-MainActivity.instance.sensorValues[0]) + 
	            		Math.abs(event.values[1]-MainActivity.instance.sensorValues[1]) + Math.abs(event.values[2]-MainActivity.instance.sensorValues[2]);
        	
        		MainActivity.instance.accuracy += Math.abs(event.values[0]-MainActivity.instance.sensorValues[0]) + 
	            		Math.abs(event.values[1]-MainActivity.instance.sensorValues[1]) + Math.abs(event.values[2]-MainActivity.instance.sensorValues[2]);
        		
        		MainActivity.instance.sensorValues[0] = event.values[0];
        		MainActivity.instance.sensorValues[1] = event.values[1];
        		MainActivity.instance.sensorValues[2] = event.values[2];
            	
            	// Once 2 s or more have passed, tilt becomes a per-second rate in pressure, e.g. 6
            	// accumulated over 3000 ms gives 6 * 1000 / 3000 = 2; accuracy becomes speed the
            	// same way every 400 ms or more. Each window then restarts from zero at the
            	// current time.
            	long recent = System.currentTimeMillis();
            	if (recent - MainActivity.instance.lastSensorTime > 2000) {
            		MainActivity.instance.pressure = MainActivity.instance.tilt * 1000 / (recent - MainActivity.instance.lastSensorTime); // tilt per sec
	        		MainActivity.instance.tilt = 0;
	        		MainActivity.instance.lastSensorTime = recent;
		        }
            	if (recent - MainActivity.instance.lastFixTime > 400) {
            		MainActivity.instance.speed = MainActivity.instance.accuracy * 1000 / (recent - MainActivity.instance.lastFixTime); // accurracy per sec
	        		MainActivity.instance.accuracy = 0;
	        		MainActivity.instance.lastFixTime = recent;
		        }
		 
		}
		else if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
	        // Rotation vector to a 4x4 rotation matrix, then to azimuth in radians; an azimuth of
	        // 90 degrees is passed on as 360 - 90 = 270.
	        float[] rotationMatrix = new float[16];
	        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);

	        float[] orientations = new float[3];
	        SensorManager.getOrientation(rotationMatrix, orientations);
	        float degree = (float) Math.toDegrees(orientations[0]);
	        // update the compass view (0-360)
	        MainActivity.instance.compass.setDirection(360 - (int)degree); 
	        // Marks the rotation vector as live so the magnetic branch stays silent.
	        lastRotationTime = System.currentTimeMillis(); 
		}
		else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magneticValues[0] = event.values[0];
    		magneticValues[1] = event.values[1];
    		magneticValues[2] = event.values[2];
    		// only when no rotation vector update arrived in the last second
    		long recent = System.currentTimeMillis();
            if (recent - lastRotationTime > 1000) {
	    		float[] orientations = new float[3];
	            float[] rotationMatrix = new float[9];
	            // getRotationMatrix returns false when it cannot build a matrix, for instance
	            // while accelValues is still all zero before the first accelerometer event; the
	            // event is then skipped.
	            if (!SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magneticValues))
	            	return;
	            SensorManager.getOrientation(rotationMatrix, orientations);
	            float degree = (float) Math.toDegrees(orientations[0]);
	            // update the compass view (0-360)
	            MainActivity.instance.compass.setDirection(360 - (int)degree);
            }
		}
		else if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			// update the compass view (0-360)
			MainActivity.instance.compass.setDirection(360 - (int)event.values[0]);
		}
		else if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
	        // average over 5 readings
			float p = event.values[0];
		    pressureSum += p;
		    pressureCount++;
		    // Averages five readings in hPa; counter gets the standard barometric height scaled by
		    // 1000 (44330 m times 1000), so an average of 1013.25 gives 0 and 900 gives about
		    // 988600. signalLevel gets the average times 100, so 1013.25 becomes 101325.
		    if (pressureCount >= 5) {
		    	// barometric formula on the averaged pressure gives the height
		    	MainActivity.instance.counter = (int) Math.round(44330000 * ( 1.0 - Math.pow(pressureSum / (pressureCount * 1013.25), 0.19029495718363463 )));
		    	MainActivity.instance.signalLevel = (int)(pressureSum * 100 / pressureCount);
		    	pressureCount = 0;
		    	pressureSum = 0;	    	
		    }
		}
		else if (event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE) {
	        // average over 5 readings
			double hue = event.values[0];
			temperatureSum += hue;
			temperatureCount++;
			// Averages five ambient temperature readings and stores the truncated result in
			// batteryLevel, so readings averaging 21.8 give 21.
			if (temperatureCount >= 5) {
				MainActivity.instance.batteryLevel = (int)(temperatureSum / temperatureCount);
				temperatureCount = 0;
				temperatureSum = 0;
			}
		}
	}
}
