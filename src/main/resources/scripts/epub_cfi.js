/* epub_cfi.js: loaded with the renderer's script library; no code calls a function of it by name. */
