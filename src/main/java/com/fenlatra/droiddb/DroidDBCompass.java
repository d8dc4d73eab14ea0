/*
 * Tracks the device's orientation for a form by listening to the orientation sensor and keeping
 * the latest azimuth, pitch and roll, each rounded to a whole number, plus the last reported
 * accuracy. The constructor registers the compass with the form's activity and looks up the sensor
 * service. onResume starts sensor updates and onPause stops them, so they are meant to be called
 * in pairs. The getters return whatever the last sensor event stored, which stays 0 until the
 * first event arrives.
 */
package com.fenlatra.droiddb;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class DroidDBCompass implements SensorEventListener
   {
   /**
    * Link to another compass, set and read through setNextCompass and getNextCompass, so compasses
    * can be chained one after another.
    */
   private DroidDBCompass             nextCompass;
   
   private SensorManager              sensorManager;
   private Sensor                     accelerometer;
   private Sensor                     magnetometer;
   
   private int                        accuracy;
   private float[]                    gravity;
   private float[]                    geomagnetic;
   private float                      currentAzimuth;
   private float                      currentPitch;
   private float                      currentRoll;
   
   public DroidDBCompass(DroidDBForm form)
      {
      nextCompass = null;
      
      DroidDBMain main = (DroidDBMain)form.getActivity();
      main.addToListOfCompass(this);
      
      accuracy = 0;
      currentAzimuth = 0.0f;
      currentPitch   = 0.0f;
      currentRoll    = 0.0f;
      
      sensorManager = (SensorManager)(form.getContext().getSystemService(Context.SENSOR_SERVICE));
      
      accelerometer = null;
      magnetometer = null;
      
      gravity = null;
      geomagnetic = null;
      return;
      }
   
   //=Lifecycle===========================================
   
   public void onResume()
      {
      // Readings arrive at game rate, and each event overwrites all three angles in
      // onSensorChanged.
      sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
      return;
      }

   public void onPause()
      {
      // Removes this listener from every sensor it was registered for, so the angles stop changing
      // until onResume runs again.
      sensorManager.unregisterListener(this);
      return;
      }
   
   //=Events==============================================
   
   @Override
   public void onAccuracyChanged(Sensor sensor, int accuracy)
      {
      this.accuracy = accuracy;
      return;
      }
   
   @Override
   public void onSensorChanged(SensorEvent event)
      {
      // Math.round snaps each reading to the nearest whole number before it is stored as a float,
      // so 123.6 becomes 124.0.
      currentAzimuth = Math.round(event.values[0]); //Direction
      currentPitch   = Math.round(event.values[1]);
      currentRoll    = Math.round(event.values[2]);
      
      return;
      }
   
   //=field accessors=====================================
   
   public float getCurrentAzimuth()
      {
      return currentAzimuth;
      }
   
   public float getCurrentPitch()
      {
      return currentPitch;
      }
   
   public float getCurrentRoll()
      {
      return currentRoll;
      }
   
   public int getAccuracy()
      {
      return accuracy;
      }
   
   public void setNextCompass(DroidDBCompass compass)
      {
      nextCompass = compass;
      return;
      }
   
   public DroidDBCompass getNextCompass()
      {
      return nextCompass;
      }
   }
