/*
 * Plain holder for an upload response: payload, success flag and status code.
 */
package com.alnofen.client.uploader.imgur;

public class ImgurRestResponse
{
    public ImgurUploadData data;
    public boolean success;
    public int status;
}
