/*
 * Rewrites a Lottie JSON tree in place so that back-to-back single-frame image layers cross-fade.
 * It does this only when every layer is an image layer holding exactly one frame in order, with
 * static opacity, and the layers fill the whole ip..op range.
 */
package io.github.jalvelio.prismlock;

import org.json.JSONArray;
import org.json.JSONObject;

final class Motion {
 private Motion(){}

 // Turns a sequence of one-frame image layers into overlapping opacity fades.
 static void smooth(JSONObject root)throws Exception{
  JSONArray layers=root.getJSONArray("layers");
  if(layers.length()<2)return;
  double in=root.getDouble("ip"),out=root.getDouble("op");
  for(int i=0;i<layers.length();i++){
   JSONObject layer=layers.getJSONObject(i);
   if(layer.optInt("ty",-1)!=2)return;
   double expectedIn=in+i;
   // Any layer that breaks the pattern stops the method and leaves the tree unchanged.
   if(layer.getDouble("ip")!=expectedIn||layer.getDouble("op")!=expectedIn+1||layer.getJSONObject("ks").getJSONObject("o").optInt("a",0)!=0)return;
  }
  if(out!=in+layers.length())return;
  for(int i=0;i<layers.length();i++){
   JSONObject layer=layers.getJSONObject(i);
   double start=layer.getDouble("ip");
   double end=layer.getDouble("op");
   double peak=layer.getJSONObject("ks").getJSONObject("o").getDouble("k");
   // With three layers from ip 0, the first layer spans 0..1.5 at peak until 0.5, then fades. The
   // middle layer spans 0.5..2.5, rising to peak at 1.5 and falling again. The last layer spans
   // 1.5..3 and rises to hold its peak.
   double newIn=i==0?in:start-0.5;
   double newOut=i==layers.length()-1?out:end+0.5;
   JSONArray keys=new JSONArray();
   keys.put(key(newIn,i==0?peak:0));
   if(i>0)keys.put(key(start+0.5,peak));
   if(i==0)keys.put(key(end-0.5,peak));
   keys.put(key(newOut,i==layers.length()-1?peak:0));
   layer.put("ip",newIn).put("op",newOut);
   layer.getJSONObject("ks").put("o",new JSONObject().put("a",1).put("k",keys));}
 }

 /**
  * The tangents (0,0) and (1,1) make each opacity change linear.
  */
 private static JSONObject key(double time,double value) throws Exception{
  return new JSONObject().put("t",time).put("s",new JSONArray().put(value))
   .put("i",new JSONObject().put("x",new JSONArray().put(1)).put("y",new JSONArray().put(1)))
   .put("o",new JSONObject().put("x",new JSONArray().put(0)).put("y",new JSONArray().put(0)));
 }
}
