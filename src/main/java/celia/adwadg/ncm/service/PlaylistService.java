package celia.adwadg.ncm.service;

/**
 * 歌单服务类
 */
public class PlaylistService {
}
