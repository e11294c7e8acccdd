package net.pelvonia.android.work.schedule;

/**
 * 月历中的一格：阳历日（-1为月初前的空格）、农历日或节日，以及当天是否有自己的、共享来的日程
 */
public class DateInfo {
	private int date;
	private String nongliDate;
	private boolean weekend;
	private boolean holiday;
	private boolean hasSchedule;
	private boolean hasSharedSchedule;

	public DateInfo(int date, String nongliDate, boolean weekend, boolean holiday, boolean hasSchedule,
			boolean hasSharedSchedule) {
		this.date = date;
		this.nongliDate = nongliDate;
		this.weekend = weekend;
		this.holiday = holiday;
		this.hasSchedule = hasSchedule;
		this.hasSharedSchedule = hasSharedSchedule;
	}

	public int getDate() {
		return date;
	}

	public String getNongliDate() {
		return nongliDate;
	}

	public boolean isWeekend() {
		return weekend;
	}

	public boolean isHoliday() {
		return holiday;
	}

	public boolean getHasSchedule() {
		return hasSchedule;
	}

	public boolean getHasSharedSchedule() {
		return hasSharedSchedule;
	}
}
