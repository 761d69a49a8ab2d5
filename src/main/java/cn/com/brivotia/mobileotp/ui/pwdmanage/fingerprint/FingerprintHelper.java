/*
 * Static fingerprint utilities on the platform FingerprintManager: checking for sensor hardware,
 * listing enrolled finger ids by reflection, and running an authentication whose outcome goes to a
 * FingerprintCallback. authenticate checks hardware, then a secure keyguard, then enrolled
 * fingerprints, and reports the first failed check to the callback. When all pass it stores a new
 * CancellationSignal in a shared static field, which cancelAuthentication uses to stop the scan.
 * Each callback call is skipped when the callback is null.
 */
package cn.com.brivotia.mobileotp.ui.pwdmanage.fingerprint;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class FingerprintHelper {

	/**
	 * Receives authenticate's outcome: one precondition failure, or onAuthenticationStart followed
	 * by the events the system reports for the scan.
	 */
	public interface FingerprintCallback{
		public void onKeyguardNotSecure();
		public void onHardwareUnavailable();
		public void onAuthenticationFailed();
		public void onNoEnrolledFingerprints();
		public void onAuthenticationStart();
		public void onAuthenticationError(int errorCode, CharSequence errString);
		public void onAuthenticationHelp(int helpCode, CharSequence helpString);
		public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result);
	}

	/**获取已经正确录入的指纹id列表*/
	public static List<String> getEnrolledFingerIds(Context con) {
		FingerprintManager fingerManager = (FingerprintManager) con.getSystemService(Context.FINGERPRINT_SERVICE);
		List<String> result = new ArrayList<>();
		try {
			Method getEnrolledFingerprints;
			// Below API 23 no method is looked up, so the result stays an empty list.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				getEnrolledFingerprints = FingerprintManager.class.getDeclaredMethod("getEnrolledFingerprints");
			}else {
				getEnrolledFingerprints = null;
			}
			// getEnrolledFingerprints is called by reflection and its result is treated as a raw
			// List of Fingerprint objects.
			Object fingerprints = getEnrolledFingerprints == null ? null : getEnrolledFingerprints.invoke(fingerManager);
			if(fingerprints != null){
				Class<?> fingerprintClass = Class.forName("android.hardware.fingerprint.Fingerprint");
				// Android 10 renamed getFingerId to the superclass's getBiometricId.
				Method getFingerId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
						? fingerprintClass.getMethod("getBiometricId") : fingerprintClass.getDeclaredMethod("getFingerId");
				for(int i = 0; i < ((List) fingerprints).size(); i++){
					Object fingerprint = ((List) fingerprints).get(i);
					// Null entries are skipped; fingerprints with ids 3 and 7 give the list "3",
					// "7".
					if(fingerprint != null){
						Object id = getFingerId.invoke(fingerprint);
						result.add(id.toString());
					}
				}
			}
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
			// A reflection failure is only logged; ids already collected are still returned.
			e.printStackTrace();
		}
		return result;
	}

	/**指纹识别取消操作类对象*/
	public static CancellationSignal cancellationSignal;

	/**终止指纹识别*/
	public static void cancelAuthentication(){
		// Does nothing before the first authenticate call.
		if(cancellationSignal != null){
			cancellationSignal.cancel();
		}
	}

	/**调用对象指纹识别方法*/
	@TargetApi(Build.VERSION_CODES.M)
	public static void authenticate(final Context context, final FingerprintCallback callback){
		if(!isFingerprintAvailable(context)){
			if(callback != null){
				callback.onHardwareUnavailable();
			}
			return;
		}

		final FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		// A secure lock screen is checked before enrollment; without one, onKeyguardNotSecure is
		// reported even if fingers are enrolled.
		if(keyguardManager.isKeyguardSecure()){
			if(fingerprintManager.hasEnrolledFingerprints()){
				if(callback != null){
					callback.onAuthenticationStart();
				}

				// Each attempt replaces the shared signal, so cancelAuthentication stops only the
				// latest one.
				cancellationSignal = new CancellationSignal();

				try{
					// The platform authenticate call is issued from the loader's
					// onCryptoObjectReady, with flags 0 and a null handler, so its events arrive
					// on the main looper.
					new CryptoObjectLoader(new CryptoObjectLoader.Callback(){

						@Override
						public void onCryptoObjectReady(FingerprintManager.CryptoObject cryptoObject) {
							fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0,
									new FingerprintManager.AuthenticationCallback(){

										@Override
										public void onAuthenticationError(int errorCode, CharSequence errString){
											if(callback != null){
												callback.onAuthenticationError(errorCode, errString);
											}
										}

										@Override
										public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result){
											if(callback != null){
												callback.onAuthenticationSucceeded(result);
											}
										}

										@Override
										public void onAuthenticationFailed(){
											if(callback != null){
												callback.onAuthenticationFailed();
											}
										}

										@Override
										public void onAuthenticationHelp(int helpCode, CharSequence helpString){
											if(callback != null){
												callback.onAuthenticationHelp(helpCode, helpString);
											}
										}
									}, null);
						}
					});
				} catch (Exception e){
					// An exception while setting up the loader is reported as unavailable
					// hardware.
					e.printStackTrace();
					if(callback != null){
						callback.onHardwareUnavailable();
					}
				}
			}else{
				if(callback != null){
					callback.onNoEnrolledFingerprints();
				}
			}
		}else{
			if(callback != null){
				callback.onKeyguardNotSecure();
			}
		}
	}

	/**判断是否支持系统的指纹识别模块*/
	public static boolean isFingerprintAvailable(Context con){
		boolean result;
		// API 23 and later ask the platform service; earlier versions use the support-library
		// compat class.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			FingerprintManager fingerprintManager = (FingerprintManager) con.getSystemService(Context.FINGERPRINT_SERVICE);
			result = fingerprintManager.isHardwareDetected();
		}else{
			result = FingerprintManagerCompat.from(con).isHardwareDetected();
		}
		return result;
	}
}
