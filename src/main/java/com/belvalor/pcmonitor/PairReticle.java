/*
 * Draws a scanning overlay: a dim layer with a four-sided hole and rounded corner brackets. While
 * idle, the hole is a centred square guide whose brackets pulse. track() moves the hole onto
 * detected corners with a 275 ms ease-out. clear() returns to the guide. All animation is skipped
 * when system animations are off.
 */
package com.belvalor.pcmonitor;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

final class PairReticle extends View {
    private final Paint pen=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path=new Path();
    private final float[] guide=new float[8],points=new float[8],target=new float[8];
    private final float density; private final boolean motion; private boolean tracking; private long acquired;
    /**
     * On API levels below 26, animations count as enabled when the animator duration scale is
     * above zero.
     */
    PairReticle(Context context){ super(context); density=getResources().getDisplayMetrics().density; motion=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?ValueAnimator.areAnimatorsEnabled():Settings.Global.getFloat(context.getContentResolver(),Settings.Global.ANIMATOR_DURATION_SCALE,1f)>0f; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
    // Picks the corner rotation and winding closest to the current frame so the reticle doesn't spin.
    void track(float[] corners){ float[] reference=tracking?target:guide; int start=0,direction=1; float best=Float.POSITIVE_INFINITY; for(int order:new int[]{1,-1})for(int offset=0;offset<4;offset++){float total=0; for(int i=0;i<4;i++){int source=(offset+i*order+4)%4*2;float dx=corners[source]-reference[i*2],dy=corners[source+1]-reference[i*2+1];total+=dx*dx+dy*dy;}if(total<best){best=total;start=offset;direction=order;}}
        for(int i=0;i<4;i++){int source=(start+i*direction+4)%4*2;target[i*2]=corners[source];target[i*2+1]=corners[source+1];}
        // The start time is set only on first acquisition, so later updates do not restart the
        // animation.
        if(!tracking)acquired=SystemClock.uptimeMillis();
        tracking=true; invalidate(); }
    void clear(){tracking=false;invalidate();}
    /**
     * The guide is centred at 47% of the height. Its half-side is min(32.5% of width, 26% of
     * height). For example, on a 1000x2000 view: cx=500, cy=940, edge=325.
     */
    @Override protected void onSizeChanged(int width,int height,int oldWidth,int oldHeight){float cx=width*.5f,cy=height*.47f,edge=Math.min(width*.325f,height*.26f);float[] values={cx-edge,cy-edge,cx+edge,cy-edge,cx+edge,cy+edge,cx-edge,cy+edge};System.arraycopy(values,0,guide,0,8);}    
    /**
     * Cubic ease-out: raw=0.5 gives t=0.875. Without motion, tracking jumps straight to t=1.
     */
    @Override protected void onDraw(Canvas canvas){ long now=SystemClock.uptimeMillis(); float raw=!tracking?0f:!motion?1f:Math.min(1f,(now-acquired)/275f); float t=1-(float)Math.pow(1-raw,3);
        // With EVEN_ODD filling, the quadrilateral drawn inside the full rectangle becomes a hole
        // in the dim layer.
        for(int i=0;i<8;i++)points[i]=guide[i]+(target[i]-guide[i])*t; path.reset();path.setFillType(Path.FillType.EVEN_ODD);path.addRect(0,0,getWidth(),getHeight(),Path.Direction.CW);path.moveTo(points[0],points[1]);for(int i=2;i<8;i+=2)path.lineTo(points[i],points[i+1]);path.close();pen.setStyle(Paint.Style.FILL);pen.setColor(0x3A051115);canvas.drawPath(path,pen);
        // While idle, the pulse swings between 0 and 1 over about 4.1 s, so bracket arms measure
        // 24 to 28 dp. While tracking, the pulse is held at 0.7.
        float active=motion&&!tracking?.5f+.5f*(float)Math.sin(now/650.0):.7f; float bracket=(24f+4f*active)*density; pen.setStyle(Paint.Style.STROKE);pen.setStrokeJoin(Paint.Join.ROUND);pen.setStrokeCap(Paint.Cap.ROUND);path.reset(); 
        // Each arm runs from a corner towards a neighbouring corner, covering up to 0.46 of that
        // edge. As t approaches 1 the arms grow to 0.5, so they meet at the midpoints and outline
        // the whole quadrilateral.
        for(int i=0;i<4;i++){int a=i*2,p=((i+3)%4)*2,n=((i+1)%4)*2;float x=points[a],y=points[a+1],px=points[p]-x,py=points[p+1]-y,nx=points[n]-x,ny=points[n+1]-y;float pl=Math.max(1f,(float)Math.hypot(px,py)),nl=Math.max(1f,(float)Math.hypot(nx,ny));float f1=Math.min(.46f,bracket/pl),f2=Math.min(.46f,bracket/nl);f1+=(.5f-f1)*t;f2+=(.5f-f2)*t;path.moveTo(x+px*f1,y+py*f1);path.lineTo(x,y);path.lineTo(x+nx*f2,y+ny*f2);} 
        // Each path is drawn twice: first a wide translucent halo, then a thin bright line on top.
        pen.setStrokeWidth((tracking?8f:5f)*density);pen.setColor(tracking?0x3280FFE0:0x23000000);canvas.drawPath(path,pen);pen.setStrokeWidth((tracking?2.4f:2.8f)*density);pen.setColor(tracking?0xFF8DFFCD:0xFFE4FFF8);canvas.drawPath(path,pen);
        // While tracking, a redraw is scheduled every frame until the ease-out ends. While idle,
        // the pulse redraws every 50 ms. Redrawing stops when the view is hidden or motion is off.
        if(motion&&isShown()&&(!tracking||raw<1))if(tracking)postInvalidateOnAnimation();else postInvalidateDelayed(50);
    }
}
