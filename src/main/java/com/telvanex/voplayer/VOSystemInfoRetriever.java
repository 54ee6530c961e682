/*
 * Collects a description of the device (build identity, emulator and TV guesses, CPU architecture,
 * decoder names, screen size, HDMI audio and benchmark scores) into a VOSystemInfo that native
 * code reads. getSystemInfo is the entry point: on the first call with a Context it builds one
 * object, caches it in a static field and runs fillSystemInfo, which calls the codec, screen and
 * audio helpers in turn. Later calls return the cached object and refresh only the parts that may
 * be missing or may change. The CPU benchmark is kept out of the first fill and runs later through
 * runCpuBenchmarkOnce.
 */
package com.telvanex.voplayer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class VOSystemInfoRetriever {
	/**
	 * Shared result of the first getSystemInfo call that had a non-null Context; it stays null
	 * while only null-context calls have been made, and every later getSystemInfo or
	 * runCpuBenchmarkOnce call works on this same instance.
	 */
	private static VOSystemInfo cachedSystemInfo = null;
	/**
	 * Set once the CPU benchmark has written its score into cachedSystemInfo, so the benchmark
	 * runs at most once per process.
	 */
	private static boolean cpuBenchmarkDone = false;
	
	/**
	 * Reads a system property by calling the hidden android.os.SystemProperties.get(String)
	 * through reflection. Any reflection failure prints a stack trace and returns null, so callers
	 * must treat null as "unavailable".
	 */
	private static String readSystemProperty(String propName) {
		   try {
		       Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
		       try {
		           Method get = SystemProperties.getDeclaredMethod("get", String.class);
		           try {
		               Object[] params = new Object[1];
		               params[0] = new String(propName);
		               return (String)get.invoke(null, params);
		           } catch (IllegalAccessException e) {
		               e.printStackTrace();
		           } catch (InvocationTargetException e) {
		               e.printStackTrace();
		           }
		       } catch (NoSuchMethodException e) {
		           e.printStackTrace();
		       }
		   } catch (ClassNotFoundException e) {
		       e.printStackTrace();
		   }

		   return null;
	}
	
	/**
	 * Fills outSysInfo in a fixed order. osArch is set before fillCodecInfo because that method's
	 * secure-name fallback reads it, and isTV is set before fillScreenInfo because the TV branch
	 * there depends on it. A null context is accepted: the context-dependent steps then skip or
	 * fail inside their own catch blocks.
	 */
	private static void fillSystemInfo(Context context, VOSystemInfo outSysInfo ){
		VOPlayer.getDRMAgentVersion();
		outSysInfo.androidVersion = Build.VERSION.SDK_INT;
		
		outSysInfo.deviceModel = Build.MODEL;
		outSysInfo.deviceManufacturer = Build.MANUFACTURER;
		outSysInfo.deviceProduct = Build.PRODUCT;
		outSysInfo.deviceBrand = Build.BRAND;
		outSysInfo.deviceName = Build.DEVICE;
		outSysInfo.deviceBoard = Build.BOARD;

		// Emulator guess: true if any one of these build-string checks matches, for example a
		// fingerprint starting with "generic" or a generic brand together with a generic device
		// name.
		outSysInfo.isEmulator = 
		        Build.FINGERPRINT.startsWith("generic") ||
		        Build.FINGERPRINT.startsWith("unknown") ||
		        Build.MODEL.contains("google_sdk") ||
		        Build.MODEL.contains("Emulator") ||
		        Build.MODEL.contains("Android SDK built for x86") ||
		        Build.MANUFACTURER.contains("Genymotion") ||
		        (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
		        "google_sdk".equals(Build.PRODUCT);
		
		outSysInfo.isTV = false;
		// This model prefix is always classed as a TV. Other devices are classed as TVs only when
		// they report no touchscreen, no telephony and no camera.
		if (Build.MODEL.startsWith("SS6B3AB_ME0")) {
			  outSysInfo.isTV = true;
		} else {
			if (context != null) {
				  PackageManager pm= context.getPackageManager();
				  if (pm == null) {
					  outSysInfo.isTV = false; 
				  } else {
					  if (!pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
							  && !pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
							  && !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
						  outSysInfo.isTV = true;          
					  }
				  }
			}
		}
		
		// Prefers the ro.product.cpu.abi property. Without it, "x86" is chosen when the primary
		// ABI lacks "arm", or when the secondary ABI is known and lacks "arm". For example,
		// CPU_ABI "armeabi-v7a" with CPU_ABI2 "armeabi" keeps "armeabi-v7a".
		outSysInfo.osArch = readSystemProperty("ro.product.cpu.abi");
		if (outSysInfo.osArch == null) {
			if ((Build.CPU_ABI.contains("arm") == false 
				|| (Build.CPU_ABI2.equalsIgnoreCase("unknown") == false && Build.CPU_ABI2.contains("arm") == false))){
				outSysInfo.osArch = new String("x86");
		  	} else {
		  		outSysInfo.osArch = Build.CPU_ABI;
		  	}
		}
		
		fillCodecInfo(context, outSysInfo);
				
		fillScreenInfo(context, outSysInfo);
		
		// Tries three properties in turn; a null result or a value of one character or less counts
		// as missing, and "unknown" is the last resort. The hardware name is then appended, so
		// platform "abc" with hardware "xyz" becomes "abc_xyz".
		outSysInfo.devicePlatform = readSystemProperty("ro.mediatek.platform");
		if (outSysInfo.devicePlatform == null || outSysInfo.devicePlatform.length() <= 1)
			outSysInfo.devicePlatform = readSystemProperty("ro.chipname");
		if (outSysInfo.devicePlatform == null || outSysInfo.devicePlatform.length() <= 1)
			outSysInfo.devicePlatform =	readSystemProperty("ro.board.platform");
		if (outSysInfo.devicePlatform == null || outSysInfo.devicePlatform.length() <= 1)
			outSysInfo.devicePlatform = new String("unknown");
		
		if (Build.HARDWARE != null)
			outSysInfo.devicePlatform += "_"  + Build.HARDWARE;
		else
			outSysInfo.devicePlatform += "_"  + "unknown";
		
		// One try block covers all of these probes, so an exception in any of them silently skips
		// the probes after it. cpuScore below is still filled either way.
		try {
			outSysInfo.cpuMaxFrequency = VOPlatformAnalyzer.getCpuMaxFrequency();
			outSysInfo.cpuCount = getCpuCount();
			// A count of 0 means the sysfs scan failed, so the JVM's processor count is used
			// instead.
			if (outSysInfo.cpuCount == 0)
				outSysInfo.cpuCount = Runtime.getRuntime().availableProcessors();
			outSysInfo.gpuTextureUpScore = VOPlatformAnalyzer.doGPUBenchmark();
			outSysInfo.copyBenchmarkScore = VOPlatformAnalyzer.doCopyBenchmark();
			outSysInfo.libArch = VOPlatformAnalyzer.getLibraryArch();
			
		} catch (Exception e) {
		}

		outSysInfo.cpuScore = VODeviceAdaptation.getCpuScore();
		
		fillAudioInfo(context, outSysInfo);
	}
	
    /**
     * Runs the CPU benchmark into the cached info once, and only off the main thread. It returns
     * false only when the benchmark is still pending and the caller is on the main looper, so the
     * caller can retry from a worker thread. It returns true once done, and also when no info is
     * cached yet, in which case nothing runs. The method is synchronized, so two worker threads
     * cannot both run the benchmark.
     */
    protected static synchronized boolean runCpuBenchmarkOnce(){
    	if (cachedSystemInfo != null)
	    	if (cpuBenchmarkDone == false)
	    	{
		    	if (Looper.myLooper() == Looper.getMainLooper()){
		    		return false;
		    	}
		    	
	    	  	cachedSystemInfo.cpuBenchmarkScore = VOPlatformAnalyzer.doCPUBenchmark();
	    	  	cpuBenchmarkDone = true;
	    	}
    	
    	return true;
    }

	/**
	 * Returns the first non-encoder codec whose supported types include mime, matched exactly and
	 * case-sensitively, or null if none matches. Below Jelly Bean it always returns null. From
	 * Lollipop on, the full codec list is used; earlier it uses the static per-index API.
	 */
	private static MediaCodecInfo findDecoderForType(String mime) {
		  if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			  int numCodecs = 0;	        
			  MediaCodecList mcl = null;
			  if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
				mcl = new MediaCodecList(MediaCodecList.ALL_CODECS);         
				numCodecs = mcl.getCodecInfos().length;
			  } else {
				numCodecs = MediaCodecList.getCodecCount();
			  }
	        
			  for (int i = 0; i < numCodecs; i++) {
				  MediaCodecInfo info;		      
				  if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
					 info = mcl.getCodecInfos()[i]; 
				  } else {
					 info = MediaCodecList.getCodecInfoAt(i);
				  }	            
				  if (info.isEncoder()) {
					  continue;
				  }	            
				  String[] types = info.getSupportedTypes();
				  for (int j = 0; j < types.length; j++) {
					  if (types[j].equals(mime)) {
						  return info;
					  }
				  }
			  }
		  }
	      return null;
	}
	
	/**
	 * Scans the decoders for the first AVC decoder name, an AVC secure decoder name, the first
	 * HEVC decoder name and an HEVC secure decoder name, plus an AVC colour format. Each field is
	 * written only while it is still null or 0, so calling this again on the cached object fills
	 * only what is missing. Any exception ends the scan with whatever has been found so far.
	 */
	private static void fillCodecInfo(Context context, VOSystemInfo outSysInfo){
		try {
			MediaCodecInfo info;
			outSysInfo.codecColorFormat = 0;
			String[] types;
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { 
				int numCodecs = 0;
				MediaCodecList mcl = null;
				if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
					mcl = new MediaCodecList(MediaCodecList.ALL_CODECS);
					numCodecs = mcl.getCodecInfos().length;
				} else {
					numCodecs = MediaCodecList.getCodecCount();
				}
			   
				for (int i = 0; i < numCodecs; i++) {
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						info = mcl.getCodecInfos()[i];
					} else {
						info = MediaCodecList.getCodecInfoAt(i);					
					}
		            if (info.isEncoder()) {
		                continue;
		            }    
					
					types = info.getSupportedTypes();
				    for (int j = 0; j < types.length; j++) {
				    	if (types[j].equalsIgnoreCase("video/avc")){
				    		try{
				    			// Only the first AVC decoder sets the colour format. The loop
				    			// starts from the first listed format and moves past
				    			// YUV420Flexible and the two vendor constants (on KitKat and
				    			// later). It settles on the first other format, or on the last
				    			// entry if every entry is one of those. For example, [Flexible,
				    			// 21] gives 21, and [Flexible] gives Flexible.
				    			if (outSysInfo.codecColorFormat == 0) {
				    				MediaCodecInfo.CodecCapabilities CC= info.getCapabilitiesForType("video/avc");
				    				outSysInfo.codecColorFormat = CC.colorFormats[0];
				    				for (int g = 0; g < CC.colorFormats.length; g++) {    
				    					if ((MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible == CC.colorFormats[g]) ||
				    						(0x7FA30C03 == CC.colorFormats[g] && Build.VERSION_CODES.KITKAT<=Build.VERSION.SDK_INT) ||
				    						(0x7FA30C04 == CC.colorFormats[g] && Build.VERSION_CODES.KITKAT<=Build.VERSION.SDK_INT)){
				    							outSysInfo.codecColorFormat = CC.colorFormats[g];
				    							continue;
				    					}
				    					else {
				    						outSysInfo.codecColorFormat = CC.colorFormats[g];
				    						break;
				    					}
				    				}
				    			}
				    		} catch (Exception e) {
				    		}
					    	// The adaptive-playback flag belongs to the first AVC decoder found.
					    	// Before Android N it is forced to false for the listed Nvidia decoder
					    	// names on the four listed devices.
					    	if (outSysInfo.codecName == null) {
					    		outSysInfo.codecName = info.getName();
					    		if (Build.VERSION_CODES.KITKAT<=Build.VERSION.SDK_INT) {
						    		outSysInfo.codecAdaptivePlaybackSupported = 
						    		info.getCapabilitiesForType(types[j]).isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback);
					    		
						    		if ((android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.N) 
						    			&& ("OMX.Nvidia.h264.decode".equals(outSysInfo.codecName)
						    			||  "OMX.Nvidia.h264.decode.secure".equals(outSysInfo.codecName))
						    			&& ("flounder".equals(Build.DEVICE) 
						    			 || "flounder_lte".equals(Build.DEVICE) 
						    			 || "grouper".equals(Build.DEVICE) 
						    			 || "tilapia".equals(Build.DEVICE)))
						    			outSysInfo.codecAdaptivePlaybackSupported = false;
					    		} else {
					    			outSysInfo.codecAdaptivePlaybackSupported = false;
					    		}
					    	}
		
				    		// On x86 ABIs the secure name simply reuses the normal decoder name.
				    		// Elsewhere it takes the first AVC decoder that reports secure
				    		// playback, on KitKat or later.
				    		if (outSysInfo.secureCodecName == null) {
		    					String osArch = readSystemProperty("ro.product.cpu.abi");
		     					if (osArch != null 
		     							&& (osArch.contentEquals("i686") 
		     							 || osArch.contentEquals("x86_64") 
		     							 || osArch.contentEquals("x86"))) {
		    						   outSysInfo.secureCodecName = outSysInfo.codecName;    
		    					} else if (Build.VERSION_CODES.KITKAT<=Build.VERSION.SDK_INT){ 
						    		if (info.getCapabilitiesForType(types[j]).isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback))
						    			outSysInfo.secureCodecName = info.getName();
		    					}
		    				}
		    				
		    				// This only stops scanning this decoder's type list; the outer loop
		    				// still visits the remaining decoders, but the null checks stop them
		    				// from overwriting names already found.
		    				if ((outSysInfo.codecName != null) && (outSysInfo.secureCodecName != null))
		    					break;
					   }
			   		}
				    // Same search for HEVC: first decoder name, plus a secure name picked by the
				    // same x86 and secure-playback rules as for AVC.
				    for (int j = 0; j < types.length; j++) {
				    	if (types[j].equalsIgnoreCase("video/hevc")){
					    	if (outSysInfo.codecNameHevc == null)
					    		outSysInfo.codecNameHevc = info.getName();
					    	
		    				if (outSysInfo.secureCodecNameHevc == null){
		    					String osArch = readSystemProperty("ro.product.cpu.abi");
		    					if (osArch != null &&
		    							(osArch.contentEquals("i686") || osArch.contentEquals("x86_64") ||osArch.contentEquals("x86"))){
		    						outSysInfo.secureCodecNameHevc = outSysInfo.codecNameHevc;    
		    					} else {
				    			   if (Build.VERSION_CODES.KITKAT<=Build.VERSION.SDK_INT)
				    			   { 
				    				if (info.getCapabilitiesForType(types[j]).isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback))
				    					outSysInfo.secureCodecNameHevc = info.getName();
				    			   }
		    					}
		    				}
		    				
		    				if ((outSysInfo.codecNameHevc != null) && (outSysInfo.secureCodecNameHevc != null))
		    					break;
					    }
				   }		  
			  }
			  // If no decoder reported secure playback, a name is derived from the normal one:
			  // "OMX.foo.avc" becomes "OMX.foo.avc.secure" on non-x86 ABIs, and stays unchanged on
			  // x86.
			  if (outSysInfo.secureCodecName == null){
				  String osArch = outSysInfo.osArch;
				  if (!osArch.contentEquals("i686") && !osArch.contentEquals("x86_64") &&!osArch.contentEquals("x86")) {
					  outSysInfo.secureCodecName = outSysInfo.codecName + ".secure";
				  } else {
					  outSysInfo.secureCodecName = outSysInfo.codecName;
				  }
			  }
			  if (outSysInfo.secureCodecNameHevc == null && outSysInfo.codecNameHevc != null){
				  String osArch = outSysInfo.osArch;
				  if (!osArch.contentEquals("i686") && !osArch.contentEquals("x86_64") && !osArch.contentEquals("x86")) {
					  outSysInfo.secureCodecNameHevc = outSysInfo.codecNameHevc + ".secure";
				  } else {
					  outSysInfo.secureCodecNameHevc = outSysInfo.codecNameHevc;
				  }
			  }
			}
			// Last fallback when the codec list gave no AVC decoder: the name and colour format
			// come from VOPlatformAnalyzer, and the secure name is set equal to the normal name.
			if (outSysInfo.codecName == null && context != null) {
	    		outSysInfo.codecName = VOPlatformAnalyzer.getCodecName(context);
	    		outSysInfo.secureCodecName = outSysInfo.codecName ;
	    		outSysInfo.codecColorFormat = VOPlatformAnalyzer.getCodecColorFormat(context);
	    	}
		}
		catch (Exception e) {
		}
  }


	/* Fill screenWidth/screenHeight */
	private static void fillScreenInfo(Context context, VOSystemInfo outSysInfo){
 		// The single catch block means a failure at any point (including a null context or an
 		// unparsable display-size property) leaves the sizes set so far and skips the model
 		// override and orientation step.
 		try {
			DisplayMetrics displaymetrics = new DisplayMetrics();
            WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
            
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Display display = windowManager.getDefaultDisplay();
                // From Marshmallow on, the physical size of the current display mode is read
                // through reflection. From Jelly Bean MR1 to Lollipop, getRealMetrics is used,
                // which includes system decoration areas.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Class<?> displayClass   = display.getClass();
                    Method getMode          = displayClass.getMethod("getMode");
                    final Object mode       = getMode.invoke(display);
                    Class<?> modeClass      = Class.forName("android.view.Display$Mode");
                    Method getPhysicalWidth = modeClass.getMethod("getPhysicalWidth");
                    Method getPhysicalHeight= modeClass.getMethod("getPhysicalHeight");
                    outSysInfo.screenWidth  = (Integer)getPhysicalWidth.invoke(mode);
                    outSysInfo.screenHeight = (Integer)getPhysicalHeight.invoke(mode);
                }else{
                    display.getRealMetrics(displaymetrics);
				    outSysInfo.screenWidth = displaymetrics.widthPixels;
				    outSysInfo.screenHeight = displaymetrics.heightPixels;
                }
				
				// For TVs, a "WxH" value in either property replaces the measured size only when
				// both dimensions are larger. For example, "3840x2160" replaces 1920x1080, but
				// does not replace 1920x2400.
				if (outSysInfo.isTV) {
					String dispSizeProperties[] = { "vendor.display-size", "sys.display-size"};
					for (int i =0;i<dispSizeProperties.length;i++){
						String dispSize = readSystemProperty(dispSizeProperties[i]);
						if ((dispSize != null) && (!dispSize.isEmpty())){
							String[] wxh = dispSize.split("x");
							if (wxh.length >= 2) {
								int W = Integer.parseInt(wxh[0]);
								int H = Integer.parseInt(wxh[1]);
								if (H > outSysInfo.screenHeight && W > outSysInfo.screenWidth) {
									outSysInfo.screenHeight = H;
									outSysInfo.screenWidth = W;
								}
							}
						}
					}
				}
               
				// These three models always report 3840x2160, whatever was measured above.
				if (Build.MODEL.equals("kunlun") || Build.MODEL.equals("SEI-S905X2") || Build.MODEL.equals("globe")) {
					outSysInfo.screenWidth = 3840;
					outSysInfo.screenHeight = 2160;
				}
 			} else {  
	            // Before Jelly Bean MR1 the hidden raw-size getters are tried first, falling back
	            // to getMetrics. The orientation step below puts the larger value in screenWidth
	            // in both paths.
	            try {
	                Method getRawH = Display.class.getMethod("getRawHeight");
	                Method getRawW = Display.class.getMethod("getRawWidth");
	                outSysInfo.screenWidth  = (Integer) getRawW.invoke(windowManager.getDefaultDisplay());
	                outSysInfo.screenHeight = (Integer) getRawH.invoke(windowManager.getDefaultDisplay());
	            } catch (Exception e) {
	            	windowManager.getDefaultDisplay().getMetrics(displaymetrics);
	            	outSysInfo.screenWidth = displaymetrics.heightPixels;
	            	outSysInfo.screenHeight = displaymetrics.widthPixels;
	            }
			}
 			// Forces landscape order: 1080x1920 becomes 1920x1080, so screenWidth is always
 			// greater than or equal to screenHeight here.
 			if (outSysInfo.screenHeight > outSysInfo.screenWidth)
 			{
 				int w = outSysInfo.screenHeight;
 				outSysInfo.screenHeight = outSysInfo.screenWidth;
 				outSysInfo.screenWidth = w;
 			}
		} 
 		catch (Exception e) {
		}
 	}
	
 	/* Fill audioChannels/audioEncodings */
 	 private static void fillAudioInfo(Context context, VOSystemInfo outSysInfo){
 		//audio channel
 		Intent intent = context != null ? context.registerReceiver(null, new IntentFilter("android.media.action.HDMI_AUDIO_PLUG")) : null;
 		// Registering a null receiver returns the last sticky HDMI audio intent without
 		// subscribing. When there is no context, no intent or an unplugged state, stereo 16-bit
 		// PCM is assumed.
 		if(intent == null || intent.getIntExtra("android.media.extra.AUDIO_PLUG_STATE", 0) == 0){
 			outSysInfo.audioChannels = 2;
 			int defaultEncodings[] = {AudioFormat.ENCODING_PCM_16BIT};
 			outSysInfo.audioEncodings = defaultEncodings;
 		} else {
 			// The channel count defaults to 2 if the extra is absent. Of the reported encodings,
 			// 16-bit PCM is always kept, AC3 and E-AC3 are kept only when a matching decoder
 			// exists, and all others are dropped. A missing encodings extra yields an empty array.
 			outSysInfo.audioChannels = intent.getIntExtra("android.media.extra.MAX_CHANNEL_COUNT", 2);
 		    int[] encodings = intent.getIntArrayExtra("android.media.extra.ENCODINGS");
 		    ArrayList<Integer> validEncodings = new ArrayList<Integer>();
 		    if(encodings != null){
 		    	for(int i= 0; i< encodings.length; i++){
 		    		switch (encodings[i]){
 		    		case AudioFormat.ENCODING_PCM_16BIT:
 		    			validEncodings.add(encodings[i]);
 		    			break;
 		    		case AudioFormat.ENCODING_AC3:
 		    			if (findDecoderForType(MediaFormat.MIMETYPE_AUDIO_AC3) != null ){
 		    				validEncodings.add(encodings[i]);
 		    			}
 		    			break;
 		    		case AudioFormat.ENCODING_E_AC3:
 		    			if (findDecoderForType(MediaFormat.MIMETYPE_AUDIO_EAC3) != null){
 		    				validEncodings.add(encodings[i]);
 		    			}
 		    			break;
 		    		}
 		    	}
 		    }
 		    
 		    outSysInfo.audioEncodings = new int[validEncodings.size()];
 		    for(int i=0; i<validEncodings.size(); i++){
 		    	outSysInfo.audioEncodings[i] = validEncodings.get(i);
 		    }
 		}
 	 }
	
 	/**
 	 * Counts entries in /sys/devices/system/cpu named "cpu" plus exactly one digit, so only cpu0
 	 * to cpu9 are counted. If the directory cannot be listed, listFiles returns null and the
 	 * resulting exception makes this return 0.
 	 */
 	private static int getCpuCount(){
 		try {
             class CpuFilter implements FileFilter {
                 @Override
                 public boolean accept(File pathname) {
                     if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                         return true;
                     }
                     return false;
                 }
             }
             File dir = new File("/sys/devices/system/cpu/");
             File[] files = dir.listFiles(new CpuFilter());
             return files.length;
         } catch (Exception e) {
             e.printStackTrace();
             return 0;
         }
 	}

    public static VOSystemInfo getSystemInfo(Context context) {
    	VOSystemInfo outSysInfo;
		// Cached path: the codec-type exception is computed once it is still -1. Codec info is
		// refilled while either codec name is missing, and audio info is refreshed on every call
		// with a context, since the HDMI state can change between calls.
		if (cachedSystemInfo != null) {
			if (context != null) {
			    if (-1 == cachedSystemInfo.codecTypeException)
	    		  cachedSystemInfo.codecTypeException = VOFragmentationManager.getCodecTypeException(context, false);
			  
			    if (cachedSystemInfo.codecName == null || cachedSystemInfo.codecNameHevc == null)
			    	fillCodecInfo(context, cachedSystemInfo);
			    
			  fillAudioInfo(context, cachedSystemInfo);
			}
			
			return cachedSystemInfo;
		}

		// Without a context the result is built fresh and not cached, so a later call with a
		// context still builds and caches a full object.
		if (context == null) {
			outSysInfo = new VOSystemInfo();
			fillSystemInfo(null, outSysInfo);		
			return outSysInfo;
		}
		
		outSysInfo = new VOSystemInfo();
		// The object is stored as the cache before it is filled, so it is already visible through
		// the static field while fillSystemInfo runs.
		cachedSystemInfo = outSysInfo;
		fillSystemInfo(context, outSysInfo);
		outSysInfo.codecTypeException = VOFragmentationManager.getCodecTypeException(context, false);
		
		return cachedSystemInfo;
    }
    
	/**
	 * Both native calls take the populated info object and derive their answer from it in native
	 * code.
	 */
	private native static int nativeSI_GetCodecsType(Object systemInfo);
	private native static boolean nativeSI_IsAmlogicDecoderEnabled(Object systemInfo);	
	
	/**
	 * Passes the cached, or freshly built, system info to native code and returns its codec type
	 * value.
	 */
	public static int getCodecsType(Context context) {
		return nativeSI_GetCodecsType(getSystemInfo(context));
	}

	public static boolean isAmlogicDecoderEnabled(Context context) {
		return nativeSI_IsAmlogicDecoderEnabled(getSystemInfo(context));
	}
}
