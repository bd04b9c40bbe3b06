package com.rentalio.umasou.app.pojo;

/**
 * One entry of BaseApiResponse.Auth's "resource" array. Nothing reads its fields, so it holds none.
 */
public class Resource {
}
