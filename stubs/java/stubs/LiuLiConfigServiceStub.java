/*
 * Serves each named config from a same-named JSON file in one folder.
 */
package stubs;

import com.af.v4.system.common.core.proxy.liuli.ILiuLiConfigServiceProxy;
import com.af.v4.system.common.plugins.json.JsonTools;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

/**
 * 替身（stand-in）：琉璃配置中心。
 * 每个配置取自给定目录下同名的 JSON 文件（如 MapConfig.json），没有该文件时返回 null，即未发布。
 */
public class LiuLiConfigServiceStub implements ILiuLiConfigServiceProxy {

    private final Path folder;

    public LiuLiConfigServiceStub(Path folder) {
        this.folder = folder;
    }

    @Override
    public JSONObject get(String configName, Boolean isOrdered) {
        Path file = folder.resolve(configName + ".json");
        return Files.exists(file) ? JsonTools.readJsonFile(file.toString(), isOrdered) : null;
    }
}
