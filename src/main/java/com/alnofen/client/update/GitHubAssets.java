/*
 * Holds one release asset as read from JSON, with Lombok-generated accessors whose setters return
 * this.
 */
package com.alnofen.client.update;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URL;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class GitHubAssets {

	private String name;

	/**
	 * Filled from the JSON key browser_download_url.
	 */
	@JsonProperty("browser_download_url")
	private URL browserDownloadUrl;

	private int size;

}
