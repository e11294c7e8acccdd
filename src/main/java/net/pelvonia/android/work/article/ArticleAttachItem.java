/*
 * Builds one attachment from a server JSON object. It copies the ID, name and path, turns the
 * File_Size byte count into a readable size string, and takes the lowercase extension from the
 * name. Each key is read in its own try block, so a missing key leaves only that field null.
 * downloadState and localFileUrl are left null here and must be assigned before the adapter shows
 * or updates the item.
 */
package net.pelvonia.android.work.article;

import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleAttachItem {
    public 	String ID;
    public 	String vc_FileName;
    public 	String vc_FileUrl;
    public 	String fileSize; //文件大小
    public 	String fileType;
    public 	String downloadState; //下载状态,已下载,未下载

    public String localFileUrl; //本地路径

    public ArticleAttachItem(JSONObject obj)
    {
        try {
            this.ID = obj.getString("ID");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            this.vc_FileName = obj.getString("File_Name");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            this.vc_FileUrl = obj.getString("File_Path");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try
        {
            // A missing or non-integer File_Size falls back to 0, which is shown as "0K".
            double num = 0.0;
            this.fileSize="0K";
            try {
                int number = obj.getInt("File_Size");
                num = ((double)number)/(1024.0);
            } catch (Exception e) {
                num = 0.0;
            }

            // Uses the default-locale format with at most two fraction digits. For example,
            // 1572864 bytes gives 1536 K, which is not under 1024, so it becomes 1.5 and prints
            // "1.5M".
            NumberFormat numf = NumberFormat.getNumberInstance();
            numf.setMaximumFractionDigits(2);
            if(num < 1024.0)
            {
                this.fileSize = numf.format(num) + "K";
            }
            else if((num = num/1024.0) < 1024.0)
            {
                this.fileSize = numf.format(num) + "M";
            }
            else
            {
                num = num / 1024.0;
                this.fileSize = numf.format(num) + "G";
            }
        }
        catch(Exception ex)
        {
                ex.printStackTrace();
        }


        // Takes the text after the last dot. With no dot, lastIndexOf gives -1, so the whole name
        // is used, lowercased. "Plan.DOCX" gives "docx".
        if (vc_FileName != null)
            this.fileType = vc_FileName.substring(vc_FileName.lastIndexOf('.') + 1,vc_FileName.length()).toLowerCase();
    }


}
