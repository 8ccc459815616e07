/*
 * Serializable holder of four public string fields describing one result.
 */
package app.status.model;

import java.io.Serializable;

public class ResultData implements Serializable{
    public String detail;
    public String memo;
    public String result;
    public String status;
}
