package com.norderia.torvoDor.carlocator;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.norderia.torvoDor.DrawableIds;
import com.norderia.torvoDor.ui.ImageButtonController;

/**
 * Steps an int from 0 up to maxValue with previous and next buttons, showing the value and its two
 * neighbours either as labels or as two-digit numbers.
 */
public final class ValuePicker implements View.OnClickListener, View.OnLongClickListener {
    private int currentValue;
    private int minValue;
    private int maxValue;
    private String[] labels;
    private ImageButtonController previousButton;
    private ImageButtonController nextButton;
    private TextView previousLabel;
    private TextView valueLabel;
    private TextView nextLabel;
    
    /**
     * In numeric mode labels stays null, so values show as padded numbers over the inclusive range
     * 0 to maxValue.
     */
    public ValuePicker(Dialog parent, int previousBtnId, int nextBtnId, int previousLblId, int currentLblId, int nextLblId, int maxValue) { 
        
        // Attach the views.
        this.bindViews(parent, previousBtnId, nextBtnId, previousLblId, currentLblId, nextLblId);
        
        // Store the values.
        this.minValue = 0;
        this.maxValue = maxValue;
        this.currentValue = 0;
        
        // Update the text labels.
        this.updateLabels();
    }
    
    /**
     * In label mode there is one value per array entry. The array must hold at least one entry,
     * because updateLabels reads labels[0] right away.
     */
    public ValuePicker(Dialog parent, int previousBtnId, int nextBtnId, int previousLblId, int currentLblId, int nextLblId, String[] labels) {
        
        // Attach the views.
        this.bindViews(parent, previousBtnId, nextBtnId, previousLblId, currentLblId, nextLblId);
        
        // Store the values.
        this.labels = labels;
        this.minValue = 0;
        // The range is inclusive, e.g. three labels give values 0 to 2.
        this.maxValue = labels.length - 1;
        this.currentValue = 0;
        
        // Update the text labels.
        this.updateLabels();
    }
    
    /**
     * There is no range check, so callers must pass a value from minValue to maxValue; in label
     * mode an index outside that throws.
     */
    public final void setCurrentValue(int value) {
        
        // Store the value and update the text labels.
        this.currentValue = value;
        this.updateLabels();
    }
    
    public final int getCurrentValue() {
        
        // Return the stored current value.
        return this.currentValue;
    }
    
    /**
     * This picker handles clicks and long clicks on both buttons. The views must be bound before
     * updateLabels runs, since it writes to them.
     */
    private void bindViews(Dialog parent, int previousBtnId, int nextBtnId, int previousLblId, int currentLblId, int nextLblId) {
        
        // Create helper objects to manage the buttons and set-up long-click events.
        this.previousButton = new ImageButtonController(parent, this, previousBtnId, DrawableIds.previousArrow, DrawableIds.previousArrowPressed);
        this.previousButton.setDisabledResId(DrawableIds.previousArrowDisabled);
        this.previousButton.setOnLongClickListener(this);
        this.nextButton = new ImageButtonController(parent, this, nextBtnId, DrawableIds.nextArrow, DrawableIds.nextArrowPressed);
        this.nextButton.setDisabledResId(DrawableIds.nextArrowDisabled);
        this.nextButton.setOnLongClickListener(this);
        
        // Bind the labels.
        this.previousLabel = (TextView)parent.findViewById(previousLblId);
        this.valueLabel = (TextView)parent.findViewById(currentLblId);
        this.nextLabel = (TextView)parent.findViewById(nextLblId);
    }
    
    private void updateLabels() { 
        
        if (this.labels != null) {
            
            // Update the value text label.
            this.valueLabel.setText(this.labels[this.currentValue]);
            
            // Update the previous and next labels if necessary.
            if (this.currentValue > this.minValue) {
                this.previousLabel.setText(this.labels[this.currentValue - 1]);
            } else {
                // Neighbour text is blanked at either end rather than wrapping around.
                this.previousLabel.setText("");
            }
            if (this.currentValue < this.maxValue) {
                this.nextLabel.setText(this.labels[this.currentValue + 1]);
            } else {
                this.nextLabel.setText("");
            }
        } else {
            
            // Update the value text label.
            this.valueLabel.setText(String.format("%02d", this.currentValue));
            
            // Update the previous and next labels if necessary.
            if (this.currentValue > this.minValue) {
                // "%02d" pads to two digits, e.g. value 5 shows 04, 05 and 06.
                this.previousLabel.setText(String.format("%02d", this.currentValue - 1));
            } else {
                this.previousLabel.setText("");
            }
            if (this.currentValue < this.maxValue) {
                this.nextLabel.setText(String.format("%02d", this.currentValue + 1));
            } else {
                this.nextLabel.setText("");
            }
        }
        
        // Update state of the next and previous buttons.
        this.previousButton.onAlertStateChanged(this.currentValue > this.minValue);
        // Each button is told whether a step in its direction is still possible.
        this.nextButton.onAlertStateChanged(this.currentValue < this.maxValue);
    }
    
    /**
     * A click at a limit changes nothing. The clicked view is matched by id against each
     * controller.
     */
    @Override
    public final void onClick(View v) {
        
        // If the previous button was clicked and we are not at the minimum...
        if (v.getId() == this.previousButton.getViewId() && this.currentValue > this.minValue) { 
            
            // Go to the previous value.
            this.currentValue--;
            this.updateLabels();
        } else if (v.getId() == this.nextButton.getViewId() && this.currentValue < this.maxValue) {
            
            // Go to the next value.
            this.currentValue++;
            this.updateLabels();
        }
    }

    /**
     * A long click steps once, like a click. Returning false leaves the long click unconsumed.
     */
    @Override
    public final boolean onLongClick(View v) {
        
        // If the previous button was long-clicked and we are not at the minimum...
        if (v.getId() == this.previousButton.getViewId() && this.currentValue > this.minValue) {
            
            // Go to the previous value.
            this.currentValue--;
            this.updateLabels();
        } else if (v.getId() == this.nextButton.getViewId() && this.currentValue < this.maxValue) {
            
            // Go to the next value.
            this.currentValue++;
            this.updateLabels();
        }
        return false;
    }
}
