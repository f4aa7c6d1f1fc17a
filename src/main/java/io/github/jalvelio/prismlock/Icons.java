/*
 * Builds a minimal Lottie animation that shows one PNG, centered and unanimated, on a 288 by 288
 * canvas, so an imported image can be handled like an animation file.
 */
package io.github.jalvelio.prismlock;

import android.graphics.BitmapFactory;
import android.util.Base64;

final class Icons {
    static final int DEF_SIZE = 50;
    static final int DEF_STROKE10 = 26;
    /**
     * Only the image bounds are decoded, so the pixels are never loaded, and max(1, …) avoids
     * dividing by zero if decoding fails. The scale is a percentage that sets the longer side to
     * size*4: for size 50 and a 100x200 PNG, 50*4/200*100 gives 100.
     */
    static String imageLottie(byte[] png,int size){BitmapFactory.Options o=new BitmapFactory.Options();o.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(png,0,png.length,o);int w=Math.max(1,o.outWidth),h=Math.max(1,o.outHeight);float scale=size*4f/Math.max(w,h)*100f;return "{\"v\":\"5.9.1\",\"fr\":60,\"ip\":0,\"op\":90,\"w\":288,\"h\":288,\"nm\":\"custom\",\"ddd\":0,\"assets\":[{\"id\":\"img\",\"w\":"+w+",\"h\":"+h+",\"u\":\"\",\"p\":\"data:image/png;base64,"+Base64.encodeToString(png,Base64.NO_WRAP)+"\",\"e\":1}],\"layers\":[{\"ddd\":0,\"ind\":1,\"ty\":2,\"nm\":\"icon\",\"refId\":\"img\",\"sr\":1,\"ks\":{\"o\":{\"a\":0,\"k\":100},\"r\":{\"a\":0,\"k\":0},\"p\":{\"a\":0,\"k\":[144,144,0]},\"a\":{\"a\":0,\"k\":["+(w/2f)+","+(h/2f)+",0]},\"s\":{\"a\":0,\"k\":["+scale+","+scale+",100]}},\"ao\":0,\"ip\":0,\"op\":90,\"st\":0,\"bm\":0}],\"markers\":[]}";}

}
