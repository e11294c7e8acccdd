/*
 * Serializable entry of a work-plan log. It holds display data (author, time as string and Date,
 * HTML, image and audio URLs) and upload data (local files, extension, log types, upload id), plus
 * pinning state.
 */
package net.pelvonia.android.domain;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONArray;

public class WorkPlanDetailsLogItem implements Serializable {

	public String id;
	public String guid;	
	public String userId;
	public String userName;
	public String opTime;
    public Date opDateTime;
    public String htmlContent;
    public JSONArray imgUrls;
    public String[] localImgUrls;
    public String audioTime;
    public String audioUrl;
    public String audioDownloadStr;
    public int contentType;
    public String planId;
    public String uploadImgExtension;
    public String assisstantUserIds;
    public String assisstantGroupIds;
    public String logCache;    
    public String uploadHtmlContent;
    public int logContentType;
    public String localResourceFile;
    public int uploadLogType;
    public String uploadId;
    /**
     * An entry starts unpinned, and topDateTime stays 0 until a caller sets both fields.
     */
    public boolean isTop = false;
    public long topDateTime;
}
