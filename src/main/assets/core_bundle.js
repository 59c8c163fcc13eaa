// PLACEHOLDER: the real core bundle of the astro kernel is not shipped in this repository.
// The astro_ffi stand-in (stubs/) answers its functions (matchDetail, panchangamDaily,
// jamakolPrasnam, upagrahaPrasnam) and only checks that this file exists.
