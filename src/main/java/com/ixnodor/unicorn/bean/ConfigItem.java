package com.ixnodor.unicorn.bean;

/***
 * @desc：配置项属性
 */
public class ConfigItem {
    /**
     * No JSON annotations; every value is set through the setters below.
     */
    private String title;       //标题
    private String subtitle;    //子标题
    private String iconUrl;        //图标地址
    /**
     * Has no comment of its own; getLevel and setLevel are its only access.
     */
    private int level;
    private String tag;         //标签
    /**
     * Version and ordinal hold a month row's year and month in MonthlyIncomeActivity.
     */
    private int version;        //项版本
    private int ordinal;        //显示次序

    /**
     * 获取标题
     *
     * @return
     */
    public String getTitle() {
        return title;
    }

    /**
     * 设置标题
     *
     * @param title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 获取子标题
     *
     * @return
     */
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * 设置子标题
     *
     * @param subtitle
     */
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * 获取图片地址
     *
     * @return
     */
    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * 设置图片地址
     *
     * @param iconUrl
     */
    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * 获取配置等级
     *
     * @return
     */
    public int getLevel() {
        return level;
    }

    /**
     * 设置配置等级
     *
     * @param level
     */
    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * 获取标签
     *
     * @return
     */
    public String getTag() {
        return tag;
    }

    /**
     * 设置标签
     *
     * @param tag
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * 设置版本
     *
     * @param version
     */
    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    /**
     * 设置显示次序
     *
     * @param ordinal
     */
    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public int getOrdinal() {
        return ordinal;
    }
}
