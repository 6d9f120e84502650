/*
 * Payload holder carrying the link of an uploaded image.
 */
package com.alnofen.client.uploader.imgur;

public class ImgurUploadData
{
    public String link;
}
