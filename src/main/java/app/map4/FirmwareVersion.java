/*
 * Holds version numbers for either a plain release or a staged build and renders them as text.
 * setRelease fills the minor/patch pair or the stage pair depending on type, and toVersionString
 * reads the same pair back.
 */
package app.map4;

import app.poi.PlayerMarker;

public class FirmwareVersion
{
    public PlayerMarker owner=null;
    public long timestamp=0;

    public int revision=0;
    public int major;
    public int type=0;
    public int   stage=0;
    public int stageNumber=0;
    public int   minor=0;
    public int   patch=0;
    public int   build=0;
    public int	 buildSuffix=0;

    public long serial=0;

    public int tag=0;
    public String label;

    public FirmwareVersion(int code,String txt)
    {
        major=code;
        label=txt;
    }

    public String toVersionString()
    {
        String txt="";
        // Example: minor 3, patch 1, build 0 gives "3.1"; a zero minor leaves out the first pair
        // entirely.
        if(type==0)
        {
            if(minor!=0)txt=minor+"."+patch;
            if(build!=0)txt+=" "+build+"."+buildSuffix;

            return txt;
        }

        if(stage==0)return txt;
        else{
            return "B"+type+" "+stage+" "+stageNumber;
        }
    }

    public void setRelease(int type,int a,int b)
    {
        // For type 0 a zero minor leaves every field unchanged, type included.
        if(type==0)
        {
            //a is minor
            if(a!=0)
            {
                this.type=type;
                minor=a;
                patch=b;
            }
            return;
        }
        this.type=type;
        stage=a;
        stageNumber=b;
    }

    public void setTag(int x){
        tag=x;
        // Mirrors the tag into the owner's slot when an owner is set.
        if(owner!=null)owner.slot=x;
    }
}
