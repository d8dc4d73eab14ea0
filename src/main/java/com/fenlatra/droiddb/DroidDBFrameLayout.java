/*
 * Lays out the controls of one form tab at their design coordinates multiplied by scalingFactor.
 * Both measuring and placing look only at the first visibleControlCount entries of controls, and
 * skip those whose tab differs from tabControlTab. Once the form is closed, the layout measures as
 * zero size and places nothing.
 */
package com.fenlatra.droiddb;

import android.widget.FrameLayout;

public class DroidDBFrameLayout extends FrameLayout
{
	private DroidDBForm form;
	private short tabControlTab;
	private float scalingFactor;
	
	private short visibleControlCount;
	private DroidDBControl[] controls;
	
	public static final int MINUMUM_SECONDARY_VIEW_WIDTH= 27;
	
	public DroidDBFrameLayout(DroidDBForm form, short tabControlTab, short visibleControlCount, DroidDBControl[] controls, float scalingFactor)
	{
		super(form.getContext());
		this.form=form;
		this.tabControlTab=tabControlTab;
		this.visibleControlCount=visibleControlCount;
		this.controls=controls;
		this.scalingFactor=scalingFactor;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The measured size is the scaled bounding box of the matching controls, ignoring the
		// parent's specs; for example, a control at x 10 with cx 100 and factor 1.5 makes the
		// width 165.
		int maxY=0;
		int maxX=0;
		
		DroidDBControl control;

		if (!this.form.getClosed())
			for (int controlIndex=0; controlIndex<this.visibleControlCount; ++controlIndex)
			{
				control=this.controls[controlIndex];
				if (this.tabControlTab == control.getTabControlTab())
				{	
					if (control.getX()+control.getCx() > maxX)
						maxX = control.getX() + control.getCx();
					if (control.getY()+control.getCy() > maxY)
						maxY = control.getY() + control.getCy();
				}
			}
			
		maxX=(int)(maxX*this.scalingFactor);
		maxY=(int)(maxY*this.scalingFactor);

		super.onMeasure(maxX, maxY);
		setMeasuredDimension(maxX, maxY);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		DroidDBControl control;

		if (!this.form.getClosed())
		{
			// Positions set in the loop below replace whatever the superclass layout assigned to
			// these children.
			super.onLayout(changed, left, top, right, bottom);
			for (int controlIndex=0; controlIndex<this.visibleControlCount; ++controlIndex)
			{
				control=this.controls[controlIndex];
				if (this.tabControlTab == control.getTabControlTab())
					if (control.getSecondaryView() == null)
						control.getView().layout((int)(this.scalingFactor*control.getX()),
												(int)(this.scalingFactor*control.getY()),
												(int)(this.scalingFactor*(control.getX() + control.getCx())),
												(int)(this.scalingFactor*(control.getY() + control.getCy())));
					else
						{
						 // With a secondary view, the main view gives up its rightmost
						 // MINUMUM_SECONDARY_VIEW_WIDTH design units. For x 10, cx 100 and factor
						 // 1.5, the main view ends at 124 and the secondary spans 124 to 165.
						 control.getView().layout((int)(this.scalingFactor*control.getX()),
												 (int)(this.scalingFactor*control.getY()),
												 (int)(this.scalingFactor*(control.getX() + control.getCx() -MINUMUM_SECONDARY_VIEW_WIDTH)),
												 (int)(this.scalingFactor*(control.getY() + control.getCy())));
						control.getSecondaryView().layout((int)(this.scalingFactor*(control.getX()+control.getCx()-MINUMUM_SECONDARY_VIEW_WIDTH)),
														  (int)(this.scalingFactor*control.getY()), 
														  (int)(this.scalingFactor*(control.getX()+control.getCx())),
														  (int)(this.scalingFactor*(control.getY()+control.getCy())));

						}
			}
		}
	}
}
