package com.obrerio.android.device

import com.obrerio.android.presentation.page.DwsExtension

/**
 * Build the device extensions. [drivers] is passed lazily to each extension.
 */
fun deviceExtensions(
  drivers: () -> DeviceDrivers,
  pickSourceLabels: () -> List<String>,
): List<DwsExtension> = listOf(
  FilesExtension(drivers, pickSourceLabels),
  ScanExtension(drivers),
  LocationExtension(drivers),
)
