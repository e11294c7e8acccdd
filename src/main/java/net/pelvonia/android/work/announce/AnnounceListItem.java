/*
 * Plain holder for one list row; AnnounceHttpTask fills every field except groupName from
 * MyFavoritesList data.
 */
package net.pelvonia.android.work.announce;

public class AnnounceListItem{
	public String id;
	public String title;
	public String startUser;
	public String startTime;
	public String catName;
	public String color;
	public String groupName;
	public boolean isAddToFavorites = false;
}
