/*
 * Data holder for a version lookup response, whose nested Result carries the download location,
 * version strings, update flags, keyed notices and release-note lists.
 */
package com.dorratec.gimbal.net.api.entity;

import com.dorratec.gimbal.net.api.base.BaseEntity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 版本信息实体
 */
public class VersionInfoEntity extends BaseEntity {

    public Result result;

    public static class Result {

        /**
         * The String fields start as empty strings, so they read as non-null unless something
         * assigns null over them.
         */
        public String fileURL = "";
        public String version = "";
        public String platform = "";
        public boolean isLatest;
        public HashMap<String, String> notice;
        public HashMap<String, ArrayList<String>> releaseNotes;
        public boolean forceUpdate;
        public String channel = "";
    }
}
