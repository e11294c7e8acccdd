/*
 * Declares an empty public class with no fields or methods.
 */
package net.pelvonia.android.work.schedule;

public class ScheduleListItem {
}
