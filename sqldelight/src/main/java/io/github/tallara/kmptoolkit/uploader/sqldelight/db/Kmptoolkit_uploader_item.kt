/*
 * Holds one row of kmptoolkit_uploader_item, one property per column of the same name; the
 * nullable properties match the columns declared without NOT NULL.
 */
package io.github.tallara.kmptoolkit.uploader.sqldelight.db

public data class Kmptoolkit_uploader_item(
  public val sequence: Long,
  public val id: String,
  public val type: String,
  public val payload: String,
  public val schema_version: Long,
  public val unique_key: String?,
  public val ordering_key: String?,
  public val tag: String?,
  public val state: String,
  public val attempts: Long,
  public val next_run_at: Long,
  public val created_at: Long,
  public val last_error: String?,
  public val lease_until: Long,
)
