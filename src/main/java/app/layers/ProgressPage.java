/*
 * Runs a task on its own thread while the UI tick animates dots and draws any percentage; the
 * worker and the tick share finished and lastTickTime, and both are volatile. After a one-second
 * pause the worker gives a TaskBase task a reference to this page, runs it, and marks the page
 * finished in a finally block. About a second after that, onTick dismisses the page.
 */
package app.layers;

import app.GameEngine;
import app.drawing2.CanvasPainter;
import app.tasks.TaskBase;
import app.ui3.ItemListView;
import geometry.Rect2;

/**
 * 进度页面 - 显示任务执行状态与进度。
 *
 * <p>在后台执行一个 {@link Runnable}，期间显示跳动的点动画与百分比进度。
 * 任务完成后自动关闭自身。
 */
public class ProgressPage extends ItemListView { 
	
	Runnable task=null;
	/**
	 * Grows by one about every 500 ms. Only dotCount % 6 dots are drawn, so a count of 13 shows
	 * one dot.
	 */
	long dotCount = 0;//点的个数
	/**
	 * -1 hides the percentage until setPercent is called.
	 */
	int percent = -1;//百分比
	
	volatile long lastTickTime = System.currentTimeMillis();
	volatile boolean finished = false;
	
	Rect2 layout = new Rect2();
	
	/**真正执行任务的线程*/
	TaskThread worker  ;
	
	public ProgressPage(Runnable task  ) {
		super( null ); 
		super.invalidate();
		
		this.task = task;
		worker = new TaskThread(); 
		worker.start();
		
		mode = 1;
		
	}
	
	@Override
	public void drawBackground(CanvasPainter g ) {
		super.drawBackground(g);
		g.setFillColor(0xe0e0e0);
		g.fillRect(bounds.x  , bounds.y  , bounds.width , bounds.height);
		g.setTextStyle(GameEngine.bodyFont);
		g.setFillColor(0);
		
		if (finished) {
			g.drawTextAligned( "处理完成！" , bounds.getCenterX() , bounds.getCenterY(),3);
		}else {
			StringBuffer dots = new StringBuffer();
			int i = 0;//点的个数
			while(i<dotCount %6) {//长度有限制
				dots.append('.');
				i++;
			}
			String text="处理中 "; 
			if(percent>=0) //如果为负数，就不打印了
				text+=percent+"% ";
			
			// The x offset subtracts half the width of the label without the dots, so the dots
			// extend rightward from the label.
			g.drawTextAligned(text+dots.toString(), bounds.getCenterX()-GameEngine.bodyFont.getStringWidth(text)/2, bounds.getCenterY(),2);
			
		}
		
	}
	 

	@Override
	public void onTick() {
		if(finished) {
			// lastTickTime was last set when the worker finished, so this dismisses just over a
			// second later.
			if (System.currentTimeMillis()  - lastTickTime >  1000) {
				dismiss();
			}
		}else {
			if(System.currentTimeMillis() - lastTickTime>500) {
				dotCount++;
				lastTickTime = System.currentTimeMillis();
				invalidate();
		   }
			
		}
		super.onTick();
	}
	
	

	/**传入处理进度百分比
	 @param i 整型进度，负数按 0 处理*/
	public void setPercent(int i) {
		this.percent = (i<0)?0:i;
	}
	
	
	/** 在给定区域内居中布局 */
	@Override
	public void setBounds(int x, int y, int width, int height) {
		layout.setRect(x, y, width, height);
		int tw = 12;
		// Example with lineHeight 10: width is capped at 480. Height is 170, plus 140 with a label
		// or 80 without. The box is then centered in the requested area.
		if (width > GameEngine.lineHeight * tw * 4)
			width = GameEngine.lineHeight * tw * 4;

		int th = GameEngine.lineHeight * 16; // 标题文字高度
		int bh = GameEngine.lineHeight;
		height = th + bh;
		if (label != null && !label.equals(""))
			height += 14 * GameEngine.lineHeight;
		else
			height += 8 * GameEngine.lineHeight;
		super.setBounds(x + (layout.width - width) / 2, y + (layout.height - height) / 2, width, height);

	}
	
	class TaskThread extends Thread{
		@Override
		public void run() {
			try{
				Thread.sleep(1000);
			}catch(Exception e) {
			}
			if(task instanceof TaskBase) { //是这个子类才需要赋值
				( (TaskBase)task).payload = ProgressPage.this;
			}
			try {
				task.run();//要同步执行
			} finally {
				// In finally so the page still finishes and dismisses if the task throws.
				finished = true;
				lastTickTime = System.currentTimeMillis();
				invalidate();
			}
		}
		
		
	}
	 
}
