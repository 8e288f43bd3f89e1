package com.tools.permission.callback;

import java.util.List;

/**
 * 权限申请结果回调
 */
public interface PermissionCallback {
    /**
     *
     * @param grantedperimission 授权成功的权限集合
     * @param deniedpermission   授权失败的权限集合；即都是本次需要授权的权限
     * @param attemptgotosetting 是否尝试跳转到设置界面设置权限
     */
    void onResult(List<String> grantedperimission, List<String> deniedpermission, boolean attemptgotosetting);
}
