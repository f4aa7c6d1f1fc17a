/*
 * Builds the settings screen for fingerprint customization, keeps choices in the private "cfg"
 * preferences, imports artwork through the document picker, and runs update checks and installs.
 * The toggle, size, reset and slot removal also write a fresh "ver" from
 * SettingsStore.nextVersion, but a theme change does not. A static weak reference tracks the
 * resumed instance. Update offers and installer confirmations that arrive while no instance is in
 * front are parked in fields, and onResume replays them. The theme and size dialogs call recreate,
 * so onCreate rebuilds the screen from the stored values.
 */
package io.github.jalvelio.prismlock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public class MainActivity extends Activity {
 /**
  * The request codes tell results apart in onActivityResult. MIN_SIZE is the stored size at
  * seek-bar position zero.
  */
 private static final int REQ_DARK=1,REQ_LIGHT=2,REQ_INSTALL_PERMISSION=3,MIN_SIZE=30;
 static final String PREFS="cfg";
 /**
  * Static so deliverInstallConfirmation can reach the resumed instance without holding one, and
  * weak so a destroyed activity is not kept alive.
  */
 private static WeakReference<MainActivity> foreground=new WeakReference<>(null);
 /**
  * Static, so a parked confirmation outlives the instance that missed it and is shown by whichever
  * instance resumes next.
  */
 private static Intent pendingConfirmation;
 CatalogScreen catalogScreen;
 private ArtworkPreview fingerprintPreview,effectPreview;
 private TextView updateDetail;
 /**
  * The last version this instance offered on its own, so each new instance starts empty and may
  * offer again.
  */
 private String offeredVersion="";
 /**
  * A release found by an automatic check while this instance was not in front; onResume offers it.
  */
 private UpdateChecker.Release pendingRelease;
 private int size;
 /**
  * The instance registers itself first so that offerUpdate sees it as foreground. Each parked
  * value is cleared before it is used, so showing it cannot replay it. An install is only resumed
  * after a permission grant when no confirmation is waiting.
  */
 @Override protected void onResume(){super.onResume();foreground=new WeakReference<>(this);if(pendingRelease!=null){UpdateChecker.Release r=pendingRelease;pendingRelease=null;offerUpdate(r);}if(pendingConfirmation!=null){Intent i=pendingConfirmation;pendingConfirmation=null;showInstallConfirmation(i);}else if(UpdateInstaller.takePermissionResume(this))startUpdate(null);}
 /**
  * Clears the reference only if it still points here, so it never removes one that another
  * instance set.
  */
 @Override protected void onPause(){if(foreground.get()==this)foreground.clear();super.onPause();}
 /**
  * Returns true only when a live, resumed instance shows the intent. Otherwise the intent is
  * parked for the next onResume and false is returned.
  */
 static boolean deliverInstallConfirmation(Intent intent){MainActivity active=foreground.get();if(active==null||active.isFinishing()||active.isDestroyed()){pendingConfirmation=intent;return false;}active.showInstallConfirmation(intent);return true;}

 /**
  * If no activity can take the intent, a dialog reports the exception message instead of letting
  * it propagate.
  */
 private void showInstallConfirmation(Intent intent){try{startActivity(intent);}catch(Exception exception){new AlertDialog.Builder(this).setTitle("Could not open installer").setMessage("Return to Updates and try again. "+exception.getMessage()).setPositiveButton("Close",null).show();}}

 @Override protected void onCreate(Bundle saved){
  // Preferencia de tema: "system" (seguir modo sistema), "light" o "dark"; aplica antes de crear la vista.
  String theme=preferences().getString("theme","system");
  // Any other stored value, such as "system", keeps the theme declared for the activity.
  if("light".equals(theme))setTheme(R.style.SamsungCatalogLightTheme);else if("dark".equals(theme))setTheme(R.style.SamsungCatalogDarkTheme);
  super.onCreate(saved);
  // The default Icons.DEF_SIZE of 50 is shown as 100%.
  size=preferences().getInt("size",Icons.DEF_SIZE);
  fingerprintPreview=new ArtworkPreview(this,"icons");effectPreview=new ArtworkPreview(this,"animations");
  // The saved tab is restored after a recreate, or 0 on first launch.
  catalogScreen=new CatalogScreen(this,()->pick(REQ_DARK),this::refresh,saved==null?0:saved.getInt("tab",0));
  CatalogScreen ui=catalogScreen;
  LinearLayout root=ui.column();
  LinearLayout appearance=ui.group(root,"Appearance");
  ui.settingValue(appearance,"Theme","light".equals(theme)?"Light":"dark".equals(theme)?"Dark":"System",()->{
   // Maps the stored value to its index in opts; an unknown value selects System.
   String[] opts={"system","light","dark"};int cur=0;if("light".equals(theme))cur=1;else if("dark".equals(theme))cur=2;
   // recreate reruns onCreate so the new theme applies; no "ver" is written for this setting.
   new AlertDialog.Builder(this).setTitle("Theme").setSingleChoiceItems(new String[]{"System","Light","Dark"},cur,(d,w)->{preferences().edit().putString("theme",opts[w]).apply();d.dismiss();recreate();}).setNegativeButton("Cancel",null).show();
  });
  LinearLayout fingerprint=ui.group(root,"Fingerprint");
  // The flag and a new "ver" go in one apply.
  ui.settingToggle(fingerprint,"Customization","Icons and touch effects on your lock screen.",preferences().getBoolean("enabled",true),(button,enabled)->preferences().edit().putBoolean("enabled",enabled).putLong("ver",nextVersion()).apply());
  ui.settingValue(fingerprint,"Fingerprint size",(size*2)+"%",()->{
   LinearLayout panel=ui.column();panel.setPadding(dp(24),dp(16),dp(24),dp(8));
   TextView value=ui.text((size*2)+"%",18,600,ui.foreground);panel.addView(value);
   // The seek range 0..50 maps to sizes 30..80, shown as 60%..160%. For example, size 50 starts at
   // progress 20, and moving to 35 gives size 65, or 130%.
   SeekBar seek=new SeekBar(this);seek.setMax(50);seek.setProgress(size-MIN_SIZE);
   seek.setProgressTintList(ColorStateList.valueOf(ui.accent));seek.setThumbTintList(ColorStateList.valueOf(ui.accent));
   panel.addView(seek,new LinearLayout.LayoutParams(MATCH_PARENT,dp(48)));
   // Only the label follows the thumb; the size is committed only by Done.
   seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int p,boolean u){value.setText(((p+MIN_SIZE)*2)+"%");}public void onStartTrackingTouch(SeekBar s){}public void onStopTrackingTouch(SeekBar s){}});
   // Cancel discards the change. Done stores the size and a new "ver", then recreates so the row
   // shows the new percentage.
   new AlertDialog.Builder(this).setTitle("Fingerprint size").setView(panel).setNegativeButton("Cancel",null).setPositiveButton("Done",(d,w)->{size=MIN_SIZE+seek.getProgress();preferences().edit().putInt("size",size).putLong("ver",nextVersion()).apply();recreate();}).show();
  });
  LinearLayout custom=ui.group(root,"Your collection");
  // Item 0 picks for the dark slot, item 1 for the light slot, and item 2 clears both slots.
  ui.settingAction(custom,"Custom icons","Import a PNG image or Lottie file.",()->new AlertDialog.Builder(this).setTitle("Custom icons").setItems(new String[]{"Import for dark mode / AOD","Import for light mode","Remove imported icons"},(d,w)->{if(w==0)pick(REQ_DARK);else if(w==1)pick(REQ_LIGHT);else{clearSlot("dark");clearSlot("light");}}).setNegativeButton("Close",null).show());
  // Each clearSlot call writes its own "ver" and refreshes the previews. A final edit then resets
  // the size, empties the selected icon and animation, writes another "ver", and recreates the
  // screen.
  ui.settingAction(custom,"Reset customization",null,()->new AlertDialog.Builder(this).setTitle("Restore Samsung defaults?").setMessage("This clears your selected fingerprint, touch effect, and imported icons.").setNegativeButton("Cancel",null).setPositiveButton("Reset",(d,w)->{clearSlot("dark");clearSlot("light");
    preferences().edit().putInt("size",Icons.DEF_SIZE).putString("icon","").putString("animation","").putLong("ver",nextVersion()).apply();recreate();}).show());
  LinearLayout app=ui.group(root,"App");
  ui.settingAction(app,"Preview","Your fingerprint and touch effect.",this::showPreview);
  // The returned view is kept so setUpdateStatus can change this row's text; a tap runs a manual
  // check.
  updateDetail=ui.settingValue(app,"Updates","Checking…",()->checkForUpdates(true));
  ui.settingValue(app,"About this app",BuildConfig.VERSION_NAME,this::showAbout);
  ui.setSettings(root);
  refresh();}
 /**
  * A silent check runs on every start. It only changes the row text, and offers the dialog once
  * per version.
  */
 @Override protected void onStart(){super.onStart();checkForUpdates(false);}
 /**
  * Saved so onCreate can reopen the same tab.
  */
 @Override protected void onSaveInstanceState(Bundle state){state.putInt("tab",catalogScreen.currentTab());super.onSaveInstanceState(state);}

 private void showAbout(){
  LinearLayout panel=catalogScreen.column();panel.setPadding(dp(24),dp(12),dp(24),dp(16));
  panel.addView(catalogScreen.text("PrismLock",22,700,catalogScreen.foreground));
  TextView version=catalogScreen.text(BuildConfig.VERSION_NAME,14,400,catalogScreen.muted);version.setPadding(0,dp(8),0,dp(16));panel.addView(version);
  catalogScreen.settingValue(panel,"Developer","Example Developer",()->startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://code.example/example-dev"))));
  catalogScreen.settingValue(panel,"Repository","example-dev/prismlock",()->startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://code.example/example-dev/prismlock"))));
  TextView notes=catalogScreen.text("Original catalog by catalog-author. Samsung integration researched with RingPrint.\n\nPrismLock is an independent community project.",13,400,catalogScreen.muted);notes.setPadding(0,dp(16),0,0);panel.addView(notes);
  new AlertDialog.Builder(this).setView(panel).setPositiveButton("Close",null).show();
 }

 /**
  * A manual check shows "Checking…", an error dialog, an up-to-date toast, or the update dialog
  * every time. An automatic check only updates the row and offers through offerUpdate.
  */
 private void checkForUpdates(boolean manual){
  if(manual)setUpdateStatus("Checking…");
  UpdateChecker.check(this,(release,error)->{
   // The result may arrive after the activity has started finishing; it is then dropped.
   if(isFinishing()||isDestroyed())return;
   if(error!=null){setUpdateStatus(manual?"Check failed":"Tap to check");if(manual)showUpdateError(error);return;}
   if(release==null){setUpdateStatus("Up to date");if(manual)toast("PrismLock is up to date.");return;}
   // An automatic result is offered now if this is the resumed instance; otherwise it is parked
   // for onResume.
   setUpdateStatus("v"+release.version);if(manual)showUpdateDialog(release);
   else if(foreground.get()==this)offerUpdate(release);else pendingRelease=release;
  });
 }

 /**
  * Skips a version this instance has already offered, so repeated starts do not keep showing the
  * same dialog.
  */
 private void offerUpdate(UpdateChecker.Release release){if(release.version.equals(offeredVersion))return;offeredVersion=release.version;showUpdateDialog(release);}
 private void setUpdateStatus(String status){if(updateDetail!=null)updateDetail.setText(status);}

 private void showUpdateDialog(UpdateChecker.Release release){
  // Null notes become empty. Notes longer than 900 characters are cut, trimmed again and end in an
  // ellipsis: notes of 1200 characters show only the first 900.
  String notes=release.notes==null?"":release.notes.trim();if(notes.length()>900)notes=notes.substring(0,900).trim()+"…";
  String message="Version "+release.version+" is available."+(notes.isEmpty()?"":"\n\n"+notes);
  new AlertDialog.Builder(this).setTitle("Update available").setMessage(message)
   .setNegativeButton("Release page",(d,w)->openReleases()).setNeutralButton("Later",null)
   .setPositiveButton("Update",(d,w)->startUpdate(release)).show();
 }

 private void showUpdateError(String message){
  new AlertDialog.Builder(this).setTitle("Could not check for updates")
   .setMessage(message+"\n\nYou can download the latest release from GitHub.")
   .setNegativeButton("Close",null).setPositiveButton("Open GitHub",(d,w)->openReleases()).show();
 }

 /**
  * A null release means resuming an install after the unknown-sources permission was granted;
  * otherwise the release is downloaded first.
  */
 private void startUpdate(UpdateChecker.Release release){
  LinearLayout panel=catalogScreen.column();panel.setPadding(dp(24),dp(16),dp(24),dp(8));
  TextView status=catalogScreen.text(release==null?"Opening the system installer…":"Downloading "+release.version+"…",15,400,catalogScreen.foreground);
  ProgressBar bar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);bar.setMax(100);bar.setProgress(0);
  panel.addView(status);LinearLayout.LayoutParams progressLayout=new LinearLayout.LayoutParams(MATCH_PARENT,dp(24));progressLayout.topMargin=dp(12);panel.addView(bar,progressLayout);
  // The dialog cannot be cancelled, so only onFinished closes it.
  AlertDialog progress=new AlertDialog.Builder(this).setTitle("Updating PrismLock").setView(panel).setCancelable(false).create();progress.show();
  // Every callback is ignored once the activity is finishing. If permission is needed, the waiting
  // flag is set before the settings screen opens, and it is cleared again if that screen cannot
  // start. Success shows a toast, and any other result opens a dialog with its message.
  UpdateInstaller.Callback callback=new UpdateInstaller.Callback(){@Override public void onProgress(int percent){if(isFinishing()||isDestroyed())return;bar.setProgress(percent);status.setText("Downloading update… "+percent+"%");}@Override public void onStatus(String message){if(isFinishing()||isDestroyed())return;bar.setIndeterminate(true);status.setText(message);}@Override public void onFinished(UpdateInstaller.Result result){if(isFinishing()||isDestroyed())return;progress.dismiss();if(result.needsPermission){UpdateInstaller.waitingForPermission(MainActivity.this,true);try{startActivityForResult(UpdateInstaller.unknownSourcesIntent(MainActivity.this),REQ_INSTALL_PERMISSION);}catch(Exception exception){UpdateInstaller.waitingForPermission(MainActivity.this,false);toast("Open Settings and allow PrismLock to install unknown apps, then retry Update.");}return;}if(result.success){toast(result.message);return;}new AlertDialog.Builder(MainActivity.this).setTitle("Update did not finish").setMessage(result.message).setNegativeButton("Close",null).setPositiveButton("Open GitHub",(dialog,which)->openReleases()).show();}};
  if(release==null)UpdateInstaller.resumeInstall(this,callback); else UpdateInstaller.downloadAndInstall(this,release,callback);
 }

 private void openReleases(){try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://code.example/example-dev/prismlock/releases/latest")));}catch(Exception e){toast("Could not open the browser.");}}
 /**
  * importKind reads "<slot>_kind", which is empty when the slot holds no import. fingerprintSize
  * exposes the value chosen in this instance.
  */
 private long nextVersion(){return SettingsStore.nextVersion(preferences());} SharedPreferences preferences(){return getSharedPreferences(PREFS,MODE_PRIVATE);} String importKind(String slot){return preferences().getString(slot+"_kind","");} int fingerprintSize(){return size;}
 /**
  * Both previews reload, so any change to preferences or files shows at once.
  */
 private void refresh(){fingerprintPreview.loadCatalog();effectPreview.loadCatalog();}
 private void pick(int req){Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("*/*");i.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"image/png","application/json","text/plain","application/octet-stream"});startActivityForResult(i,req);}    
 /**
  * When the user returns from the permission screen without granting it, the waiting flag is
  * cleared. A grant is handled in onResume, which the platform calls after this method. Picker
  * results that are cancelled or have no URI are ignored.
  */
 @Override protected void onActivityResult(int r,int c,Intent d){super.onActivityResult(r,c,d);if(r==REQ_INSTALL_PERMISSION){if(!getPackageManager().canRequestPackageInstalls()){UpdateInstaller.waitingForPermission(this,false);toast("Installation permission was not granted. Tap Update to try again.");} return;}if(c!=RESULT_OK||d==null||d.getData()==null)return;if(r==REQ_DARK)importUri(d.getData(),"dark");else if(r==REQ_LIGHT)importUri(d.getData(),"light");}
 /**
  * A null error means the import worked; the previews refresh in both cases.
  */
 private void importUri(Uri uri,String slot){ArtworkImports.load(this,uri,slot,error->{if(isFinishing()||isDestroyed())return;toast(error==null?"Icon imported.":error);refresh();});}
 /**
  * Deletes both the PNG and the JSON form, because a slot may hold either.
  */
 private void clearFiles(String slot){new File(getFilesDir(),"custom_"+slot+".png").delete();new File(getFilesDir(),"custom_"+slot+".json").delete();}
 /**
  * An empty kind marks the slot as having no import, which importKind then reports.
  */
 private void clearSlot(String slot){clearFiles(slot);preferences().edit().putString(slot+"_kind","").putLong("ver",nextVersion()).apply();refresh();}
 /**
  * toast posts to the UI thread, so background callbacks can call it. dp scales by screen density
  * and rounds, so dp(24) at density 2.75 is 66.
  */
 private void toast(String m){runOnUiThread(()->Toast.makeText(this,m,Toast.LENGTH_LONG).show());} int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}

 private void showPreview(){
  LinearLayout panel=catalogScreen.column();panel.setPadding(dp(20),dp(20),dp(20),dp(12));
  panel.addView(catalogScreen.text("Preview",24,700,catalogScreen.foreground));
  addPreviewCard(panel,"Fingerprint","icon",fingerprintPreview);
  addPreviewCard(panel,"Touch effect","animation",effectPreview);
  ScrollView scroll=new ScrollView(this);scroll.setVerticalScrollBarEnabled(false);scroll.addView(panel);
  AlertDialog dialog=new AlertDialog.Builder(this).setView(scroll).setPositiveButton("Close",null).create();dialog.show();
  dialog.getWindow().setBackgroundDrawable(catalogScreen.dialogBackground());
  // Reloads the previews after they move into the dialog.
  refresh();
 }

 /**
  * A view can have only one parent, so the shared preview leaves its previous container first. The
  * label shows the catalog title only when customization is on and a key is set, and otherwise
  * shows the default text. For the icon card, an imported slot overrides both.
  */
 private void addPreviewCard(LinearLayout root,String title,String key,ArtworkPreview view){if(view.getParent() instanceof ViewGroup)((ViewGroup)view.getParent()).removeView(view);LinearLayout group=catalogScreen.group(root,title);String slot=preferences().getString(key,"");String value=preferences().getBoolean("enabled",true)&&!slot.isEmpty()?Catalog.title(slot):"Samsung default";if("icon".equals(key)&&!view.importSlot().isEmpty())value="Imported icon";TextView current=catalogScreen.text(value,13,400,catalogScreen.muted);current.setPadding(0,dp(8),0,dp(8));group.addView(current);group.addView(view,new LinearLayout.LayoutParams(MATCH_PARENT,dp(132)));}
}
