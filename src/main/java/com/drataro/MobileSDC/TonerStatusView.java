/*
 * Draws a ring gauge: a grey disc, a black wedge for the progress percentage, and a disc in the
 * background color that hollows out the center. setProgress stores the value and invalidates the
 * view so onDraw repaints it.
 */
package com.drataro.MobileSDC;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class TonerStatusView extends View {
    private int maxProgress = 100;
    private int progress = 0;
    private int progressStrokeWidth = 4;
    
    RectF oval=new RectF();
    Paint pt = new Paint();
    
    public TonerStatusView(Context context, AttributeSet attrs)
    {
          super(context, attrs);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        int width=this.getWidth();
        int height=this.getHeight();
        
        // Insetting by half the stroke width (2 px) keeps the shapes inside the view's edges.
        oval.left=(progressStrokeWidth/2);
        oval.top=(progressStrokeWidth/2);
        oval.right= width-(progressStrokeWidth/2);
        oval.bottom= height-(progressStrokeWidth/2);
        
        pt.setColor(0xFF888888); 
        canvas.drawArc(oval, -90, 360, false, pt);
        pt.setColor(0xFF000000); 
        // Android arc angles run clockwise from 3 o'clock, so the wedge starts at the bottom. For
        // example, progress 25 sweeps 90° from the bottom to the left side.
        canvas.drawArc(oval, 90, progress / (float)100* 360, true, pt);
        
        // 缩小区域,扇形中间挖出一块
        oval.left+=width/8;
        oval.top+=width/8;
        oval.right-=width/8;
        oval.bottom-=width/8;    
        pt.setColor(getResources().getColor(R.color.TAB_background));
        canvas.drawArc(oval, -90, 360, false, pt);  
       
        
    }
    public void setProgress(int p) {
        progress = p;
        invalidate();


    }
}
