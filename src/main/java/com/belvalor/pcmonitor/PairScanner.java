/*
 * Capacitor plugin that overlays a full-screen camera view on the web page for one scan session at
 * a time. scan hides the system bars, hides the web view from accessibility, adds a back-button
 * handler and requests camera permission if needed. A found payload resolves the pending scan call
 * but keeps the camera open, and dock can then shrink it into a page rectangle. Cancel, manual
 * entry, stop, back, or the activity stopping all go through close. close restores the window and
 * either resolves the still-pending call or emits a cameraClosed event.
 */
package com.belvalor.pcmonitor;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(name="PairScanner", permissions=@Permission(alias="camera",strings={"android.permission.CAMERA"}))
public class PairScanner extends Plugin {
    // systemUi and webAccessibility save the window state so it can be restored when the scanner
    // leaves fullscreen.
    private PairCameraView camera; private PluginCall scan; private String session; private OnBackPressedCallback back; private int systemUi; private boolean fullscreen; private int webAccessibility;
    // The session id must be 1 to 60 letters, digits or dashes. A second scan is refused while a
    // camera is open.
    @PluginMethod public void scan(PluginCall call){ getActivity().runOnUiThread(()->{ String id=call.getString("session",""); if(camera!=null||!id.matches("[a-zA-Z0-9-]{1,60}")){call.reject("Сканер уже открыт или сеанс устарел.");return;}
        // Callbacks compare their own id with the current session, so a view left over from an
        // earlier session cannot affect a newer one.
        session=id; scan=call; FrameLayout root=(FrameLayout)getActivity().findViewById(android.R.id.content); camera=new PairCameraView(getActivity(),new PairCameraView.Result(){@Override public void found(JSObject payload){if(scan!=null&&id.equals(session)){PluginCall resolve=scan;scan=null;resolve.resolve(payload);}}
            @Override public void manual(boolean remember){if(id.equals(session))PairScanner.this.close(new JSObject().put("manual",true).put("remember",remember),false);}@Override public void cancel(){if(id.equals(session))PairScanner.this.close(cancelled(),true);}},call.getBoolean("remember",true));
        systemUi=getActivity().getWindow().getDecorView().getSystemUiVisibility(); fullscreen=true; webAccessibility=bridge.getWebView().getImportantForAccessibility(); bridge.getWebView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS); getActivity().getWindow().getDecorView().setSystemUiVisibility(systemUi|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN);
        // The permission request carries the scan call, which lets cameraPermission ignore results
        // for calls that are no longer pending.
        root.addView(camera,new FrameLayout.LayoutParams(-1,-1)); back=new OnBackPressedCallback(true){@Override public void handleOnBackPressed(){PairScanner.this.close(cancelled(),true);}}; getActivity().getOnBackPressedDispatcher().addCallback(getActivity(),back); if(getPermissionState("camera")==PermissionState.GRANTED)camera.openCamera();else requestPermissionForAlias("camera",call,"cameraPermission");}); }
    @PermissionCallback private void cameraPermission(PluginCall call){if(call!=scan||camera==null)return; if(getPermissionState("camera")==PermissionState.GRANTED)camera.openCamera();else camera.noPermission();}
    // Page coordinates are scaled by webview width divided by viewport width. For example,
    // 1080/360 gives 3, so x=20 becomes 60 px, plus the offset between the web view and the
    // camera's parent.
    @PluginMethod public void dock(PluginCall call){getActivity().runOnUiThread(()->{if(camera!=null&&session.equals(call.getString("session"))){restoreWindow();View web=bridge.getWebView();double ratio=web.getWidth()/Math.max(1d,call.getDouble("viewport",1d));int[]page=new int[2],surface=new int[2];web.getLocationInWindow(page);((View)camera.getParent()).getLocationInWindow(surface);int left=page[0]-surface[0]+(int)Math.round(call.getDouble("x",0d)*ratio),top=page[1]-surface[1]+(int)Math.round(call.getDouble("y",0d)*ratio);camera.dock(new Rect(left,top,left+(int)Math.round(call.getDouble("width",0d)*ratio),top+(int)Math.round(call.getDouble("height",0d)*ratio)));}call.resolve();});}    
    @PluginMethod public void stop(PluginCall call){getActivity().runOnUiThread(()->{if(camera!=null&&session.equals(call.getString("session")))close(cancelled(),false);call.resolve();});}    
    private JSObject cancelled(){return new JSObject().put("cancelled",true);} private void restoreWindow(){if(!fullscreen)return;fullscreen=false;getActivity().getWindow().getDecorView().setSystemUiVisibility(systemUi);bridge.getWebView().setImportantForAccessibility(webAccessibility);}
    // State is cleared before resolving. If the scan was already resolved by found, listeners get
    // a cameraClosed event carrying the session and whether the user closed it.
    private void close(JSObject result,boolean userClosed){if(camera==null)return;restoreWindow();back.remove();camera.release();ViewGroup parent=(ViewGroup)camera.getParent();if(parent!=null)parent.removeView(camera);camera=null;PluginCall resolve=scan;scan=null;String id=session;session=null;if(resolve!=null)resolve.resolve(result);else notifyListeners("cameraClosed",new JSObject().put("session",id).put("userClosed",userClosed));}
    // Stopping or destroying the activity closes any open scanner as not closed by the user.
    @Override protected void handleOnStop(){close(cancelled(),false);} @Override protected void handleOnDestroy(){close(cancelled(),false);} }
