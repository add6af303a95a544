package io.teldezo.android.model.intern;

/**
 * One selectable criterion value (an age in years or a distance in km) and whether it is checked.
 */
public class CriteriaItem
{
	int value;
	boolean isChecked;

	public CriteriaItem()
	{
	}

	public CriteriaItem(int value, boolean isChecked)
	{
		this.value = value;
		this.isChecked = isChecked;
	}

	public int getValue()
	{
		return value;
	}

	public void setValue(int value)
	{
		this.value = value;
	}

	public boolean isChecked()
	{
		return isChecked;
	}

	public void setIsChecked(boolean isChecked)
	{
		this.isChecked = isChecked;
	}
}
