package com.af.v4.system.common.core.proxy.liuli;

import org.json.JSONObject;

/**
 * 琉璃配置中心服务代理，由宿主应用提供实现
 */
public interface ILiuLiConfigServiceProxy {

    /**
     * 获取配置
     *
     * @param configName 配置名
     * @param isOrdered  是否保持键的顺序
     * @return 配置内容，未发布时返回 null
     */
    JSONObject get(String configName, Boolean isOrdered);
}
